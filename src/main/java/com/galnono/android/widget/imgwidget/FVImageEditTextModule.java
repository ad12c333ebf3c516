/*
 * Provides a text-annotation tool panel for a crop editor. attach binds seven menu views and loads
 * the saved color, size and font. refreshMenu then gives each view its index as a tag and one
 * shared click listener, which opens a color dialog, a font dialog, toggles a style flag, or asks
 * the editor for text and adds a TextShape. Color, font and style changes are also applied to a
 * selected TextShape and committed to the editor, and color and font are stored as preferences.
 * attach must run before refreshMenu or any click, since they read editor and menuViews.
 */
package com.galnono.android.widget.imgwidget;

import app.annotation.BaseShape;
import app.annotation.TextShape;
import app.annotation.TextStyle;
import callback.DataCallback;
import editor.CropEditor;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.ColorSizeDialog;
import com.galnono.android.fooclasses.SelfDrawView;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVImageEditTextModule extends FrameLayout implements ImageEditPlugin {
    CropEditor editor;

    public FVImageEditTextModule(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Index order is set in attach: 0 is the color preview, 1 is the font, 2 to 5 are style
     * toggles for flags 0 to 3, and 6 adds text. The click listener dispatches on these positions.
     */
    private View[] menuViews = new View[7];
    // Style flag toggled by each menu entry; -1 means the entry is not a style toggle
    private int[] menuActions = new int[]{-1, -1, 0, 1, 2, 3, -1};
    /**
     * These are placeholders until attach replaces them with stored preferences. textSize holds
     * pixels, with a default of 8dp converted.
     */
    private int textColor = Color.TRANSPARENT;
    private int textSize = 0;
    private int textStyle = 0;
    private String fontName = null;
    private Typeface typeface = null;
    private SelfDrawView colorPreview;

    /**
     * Each view's toggled look comes from whether its flag is set in textStyle. Entries marked -1
     * are set untoggled, and only ImageViews are touched.
     */
    private void refreshMenu() {
        for (int i = 0; i < menuViews.length; i++) {
            menuViews[i].setTag(i);
            menuViews[i].setOnClickListener(menuClickListener);

            if (menuActions[i] != -1 && TextStyle.hasFlag(textStyle, menuActions[i])) {
                if (menuViews[i] instanceof ImageView) {
                    ToggleIcons.setToggled(menuViews[i], true);
                }
            } else {
                if (menuViews[i] instanceof ImageView) {
                    ToggleIcons.setToggled(menuViews[i], false);
                }
            }
        }
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer index set by refreshMenu.
            int index = (int) v.getTag();
            if (index == 0) {
                showColorDialog(textColor);
            } else if (index == 6) {
                editor.showTextInput(new DataCallback() {
                    @Override
                    public void onData(Object value1, Object value2) {
                        String text = (String) value2;
                        // Blank input adds nothing.
                        if (AndroidUtils.isBlank(text)) {
                            return;
                        }
                        // The input rectangle is mapped through the editor matrix and rounded back
                        // into r, so the shape gets mapped coordinates.
                        Rect r = (Rect) value1;
                        RectF rectf = new RectF();
                        rectf.set(r);
                        editor.getMatrix().mapRect(rectf);
                        rectf.round(r);
                        TextShape textShape = new TextShape(editor, text, r);
                        textShape.setColor(textColor);
                        // Size is mapped by transforming a textSize square and using its mapped
                        // width as the stroke width. For example, a matrix scaling by 2 turns size
                        // 20 into 40.
                        RectF temp = new RectF(0, 0, textSize, textSize);
                        editor.getMatrix().mapRect(temp);
                        textShape.setStrokeWidth(temp.width());
                        textShape.setStyleFlags(textStyle);
                        textShape.setFontName(fontName);
                        textShape.setRotation(editor.getRotation());
                        editor.addObject(textShape);
                        editor.invalidateView();
                    }
                }, textSize, textColor, textStyle, typeface);
            } else if (index == 1) {
                showFontDialog();
            } else {
                // Only indices 2 to 5 reach this branch. The flag is flipped, the icon follows the
                // new state, and a selected TextShape gets the full flag set plus the current font
                // before it is committed.
                boolean had = TextStyle.hasFlag(textStyle, menuActions[index]);
                if (had) {
                    textStyle = TextStyle.clearFlag(textStyle, menuActions[index]);
                } else {
                    textStyle = TextStyle.setFlag(textStyle, menuActions[index]);
                }
                if (!had) ToggleIcons.setToggled(menuViews[index], true);
                else ToggleIcons.setToggled(menuViews[index], false);

                BaseShape shape = editor.getSelectedObject();
                if (shape != null && shape instanceof TextShape) {
                    TextShape textShape = (TextShape) shape;
                    textShape.setStyleFlags(textStyle);
                    textShape.setFontName(fontName);
                    editor.commitObject(shape);
                    editor.invalidateView();
                }
            }
        }
    };

    /**
     * Confirming stores the chosen color, including alpha, in the field, the preview, the
     * preference and the editor, and recolors a selected TextShape. Clicking outside dismisses the
     * dialog and opens the editor's position picker, whose result reopens this dialog with that
     * color.
     */
    private void showColorDialog(int currentColor) {
        final ColorSizeDialog dialog = new ColorSizeDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(this));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                textColor = dialog.getColorWithAlpha();
                colorPreview.setValues(textColor, 0, "T");
                AppSettings2.getInstance().setIntPref("edit_img_text_color", textColor);

                editor.setTextColor(textColor);

                BaseShape shape = editor.getSelectedObject();
                if (shape != null && shape instanceof TextShape) {
                    shape.setColor(textColor);
                    editor.commitObject(shape);
                    editor.invalidateView();
                }
            }
        });
        dialog.setSmallBottomBtnStyle();
        dialog.setTextMode(true);
        dialog.setTextSize(40);
        dialog.setText("T");

        dialog.setColor(currentColor);
        dialog.setOutsizeClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int defaultColor = dialog.getColorWithAlpha();
                editor.showPositionPicker(new DataCallback() {
                    @Override
                    public void onData(Object value1, Object value2) {
                        int color = (int) value2;
                        // A picked value of 0, which is fully transparent black, counts as no
                        // pick, so the color shown before picking is kept.
                        if (color == 0) {
                            color = defaultColor;
                        }
                        showColorDialog(color);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Lists system font names followed by saved custom fonts. The current font is preselected by
     * exact match, or index 0 when it is null or not found. The title action can append a new font
     * to the same list while the dialog is open.
     */
    private void showFontDialog() {
        List<String> fonts = new ArrayList<>();
        String[] fs = FooApp.context.getResources().getStringArray(ResourceIds2.system_fonts);

        int defaultIndex = 0;

        for (int i=0; i<fs.length; i++) {
            fonts.add(fs[i]);
        }
        List<String> custonFonts = null;
        AppSettings2.init();
        custonFonts = AppSettings2.getCustomFonts();

        if (custonFonts != null) fonts.addAll(custonFonts);

        if (fontName != null) {
            for (int i=0; i<fonts.size(); i++) {
                if (fontName.equals(fonts.get(i))) {
                    defaultIndex = i;
                    break;
                }
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose)
                + " " + ResourceUtil.getString(StringResources.font), FloatWindowManager.getUICreatorOf(this));
        dialog.setSingleChoiceItems(fonts, defaultIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                String newFontName = fonts.get(which);
                // Preselection above is case-sensitive, but this check ignores case, so picking
                // the same name in other casing changes nothing.
                if (!newFontName.equalsIgnoreCase(fontName)) {
                    fontName = newFontName;
                    typeface = AndroidUtils.getTypeface(fontName);
                    AppSettings2.getInstance().setStringPref("edit_img_text_font", fontName);
                    BaseShape shape = editor.getSelectedObject();
                    if (shape != null && shape instanceof TextShape) {
                        ((TextShape) shape).setFontName(fontName);
                        editor.commitObject(shape);
                        editor.invalidateView();
                    }
                }
            }
        });
        dialog.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), new AddFontClickListener(this, fonts, dialog));
        dialog.show();
    }
    /**
     * Activating turns off object selection in the editor and loads style flags and font from a
     * selected TextShape into the menu. Deactivating turns selection back on. It always returns
     * true.
     */
    @Override
    public boolean setActive(boolean active, Runnable retractRunnable) {
        if (active) {
            FVImageEditTextModule.this.editor.setObjectSelectable(false);

            BaseShape shape = this.editor.getSelectedObject();
            if (shape != null && shape instanceof TextShape) {
                int attr = ((TextStyle) shape.getStyle()).getStyleFlags();
                String font = ((TextStyle) shape.getStyle()).getFontName();
                setTextAttr(attr);
                setTextFont(font);
            }

        } else {
            FVImageEditTextModule.this.editor.setObjectSelectable(true);
        }
        return true;
    }


    @Override
    public void attach(CropEditor editor) {
        this.editor = editor;

        menuViews[0] = colorPreview = (SelfDrawView) findViewById(R.id.foo_widget_image_menu_text_size_color_setting);
        menuViews[1] = findViewById(R.id.foo_widget_image_menu_text_font);
        menuViews[2] = findViewById(R.id.foo_widget_image_menu_text_bold);
        menuViews[3] = findViewById(R.id.foo_widget_image_menu_text_italic);
        menuViews[4] = findViewById(R.id.foo_widget_image_menu_text_underline);
        menuViews[5] = findViewById(R.id.foo_widget_image_menu_text_delete);
        menuViews[6] = findViewById(R.id.foo_widget_image_menu_text_add);

        // Style flags are reset on every attach. Color, size and font come from preferences,
        // defaulting to red, 8dp in pixels, and null.
        textStyle = 0;
        textColor = AppSettings2.getInstance().getIntPref("edit_img_text_color", Color.RED);
        textSize = AppSettings2.getInstance().getIntPref("edit_img_text_size", ViewDimens.dpToPx(8));
        fontName = AppSettings2.getInstance().getStringPref("edit_img_text_font", null);
        typeface = AndroidUtils.getTypeface(fontName);
        colorPreview.setValues(textColor, 0, "T");
        refreshMenu();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onDrawContent(Canvas canvas) {

    }

    @Override
    public void onDrawOver(Canvas canvas) {

    }

    @Override
    public boolean onEditTouch(MotionEvent ev) {
        return false;
    }

    /**
     * Returning early when unchanged skips the menu refresh. The value is taken as given, and
     * refreshMenu shows which toggles are set.
     */
    public void setTextAttr(int attr) {
        if (textStyle == attr) return;

        textStyle = attr;;
        refreshMenu();
    }
    /**
     * The comparison ignores case and accepts null. The typeface is reloaded along with the name.
     */
    public void setTextFont(String fontName) {
        if (AndroidUtils.equalsIgnoreCaseNullable(this.fontName, fontName)) {
            return;
        }

        this.fontName = fontName;
        typeface = AndroidUtils.getTypeface(fontName);
        refreshMenu();
    }

}
