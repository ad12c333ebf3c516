/*
 * Builds a choice dialog without radio buttons that lists gesture tutorials, one row per gesture,
 * each with a guide image, a title, a description of the action and a play icon. initItems fills
 * four parallel lists in step, passes them to the ChoiceDialog base, and registers a click
 * listener. The listener picks which guide page to open by comparing the tapped row's title text
 * with freshly fetched strings. onCreateItemViewHolder then resizes every row holder the base
 * class creates, and the positive button simply dismisses the dialog.
 */
package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.newstyle.AppSwitcherGuide;
import com.galnono.android.galnono.guide.newstyle.BackHomeGuidePage;
import com.galnono.android.galnono.guide.newstyle.CircleResultGuide;
import com.galnono.android.galnono.guide.newstyle.GestureCircleGuide;

import java.util.ArrayList;
import java.util.List;

import app.config.GestureConfig;
import app.gesture.GestureLib;
import app.model.TaskContext;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class GestureGuideDialog extends ChoiceDialog {

    public GestureGuideDialog(Context context, TaskContext taskContext) {
        super(context, taskContext);

        // The title is two string resources joined by a single space.
        setTitle(ResourceUtil.getString(R.string.setting_default) + " " + ResourceUtil.getString(R.string.menu_setting));

        setShowRadio(false);

        initItems();
    }

    /**
     * Wraps one guide bitmap as a row icon by setting the inherited bitmap field, so the base
     * adapter can draw it through bindTo.
     */
    class GuideIconItem extends ItemIconInfo {
        public GuideIconItem(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void bindTo(CircleImageView civ) {
            // The card background is applied before the bitmap, so the guide image is drawn on top
            // of the card drawable.
            civ.setBackgroundResource(R.drawable.card_bg);
            civ.setImageBitmap(bitmap);
        }
    }

    /**
     * Fills the dialog's rows, its click handling, its right-hand icons and its positive button in
     * one pass; it is called once, from the constructor.
     */
    private void initItems() {
        // Index i in titles, descs, icons and rightIcons describes the same row, so each row must
        // add to all four lists; skipping one list shifts every later row out of line.
        List<String> titles = new ArrayList<>();
        List<String> descs = new ArrayList<>();
        List<Object> icons = new ArrayList<>();

        List<Object> rightIcons = new ArrayList<>();

        // The drag row is added only on API 21 and above, and because it comes first it shifts the
        // position of every later row by one. This is why the click listener matches titles, not
        // indices: on API 19, for example, which == 0 is the getShortName(8) row.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            titles.add(ResourceUtil.getString(R.string.guide_drag));
            descs.add(ResourceUtil.getString(R.string.region_screenshot));
            rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
            icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_screenshot)));
        }

        // These rows take their title from GestureConfig's short name and their description from
        // the default action of the same id, so the text follows whatever GestureConfig reports.
        titles.add(GestureConfig.getShortName(8));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(8)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_longpress)));

        titles.add(GestureConfig.getShortName(5));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(5)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_right1)));

        titles.add(GestureConfig.getShortName(4));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(4)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_right2)));

        titles.add(GestureConfig.getShortName(1));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(1)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_up)));

        titles.add(GestureConfig.getShortName(2));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(2)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_down1)));

        titles.add(GestureConfig.getShortName(3));
        descs.add(GestureConfig.getDescription(GestureConfig.getDefaultAction(3)));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_down2)));

        // The three drawn-gesture rows use fixed string resources rather than GestureConfig, and
        // each has its own branch in the click listener.
        titles.add(ResourceUtil.getString(R.string.gesture_cw_circle));
        descs.add(ResourceUtil.getString(R.string.screenshot));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_clockwise)));

        titles.add(ResourceUtil.getString(R.string.gesture_ccw_circle));
        descs.add(ResourceUtil.getString(R.string.screenrecorder));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_counterclockwise)));

        titles.add(ResourceUtil.getString(R.string.gesture_right_up_line));
        descs.add(ResourceUtil.getString(R.string.ai_chat_hint));
        rightIcons.add(Integer.valueOf(R.drawable.toolbar_play));
        icons.add(new GuideIconItem(ResourceUtil.getBitmap(R.drawable.guideline_rightup)));

        // which is the tapped row's position; it is turned back into a title, and the title
        // decides the branch.
        setItemsWithIcons(0, titles, descs, icons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from a resource lookup or from showing a guide is swallowed, so a
                // failed tap does nothing instead of escaping the click handler.
                try {
                    // This works only while ResourceUtil returns the same text here as when the
                    // titles list was built.
                    if (titles.get(which).equals(ResourceUtil.getString(R.string.guide_drag))) {
                        new CircleResultGuide().show(mContext);
                    } else if (titles.get(which).equals(GestureConfig.getShortName(8))) {
                        new AppSwitcherGuide().show(mContext);
                    } else if (titles.get(which).equals(ResourceUtil.getString(R.string.gesture_cw_circle))) {
                        // clockwise
                        Gesture gesture = GestureLib.forType(1).getPredefinedGesture(15);
                        // When GestureLib has no predefined gesture for this id, no guide opens
                        // for the row.
                        if (gesture != null) {
                            String title = ResourceUtil.getString(R.string.gesture_cw_circle_title);
                            String hint = ResourceUtil.getString(R.string.gesture_cw_circle_hint);
                            android.graphics.drawable.Drawable startIcon = ResourceUtil.getDrawable(R.drawable.guideline_home2);
                            android.graphics.drawable.Drawable endIcon = ResourceUtil.getDrawable(R.drawable.guideline_result);
                            new GestureCircleGuide(title, hint, startIcon, endIcon, gesture).show(mContext);
                            return;
                        }
                    } else if (titles.get(which).equals(ResourceUtil.getString(R.string.gesture_ccw_circle))) {
                        // counter-clockwise
                        Gesture gesture = GestureLib.forType(1).getPredefinedGesture(17);
                        if (gesture != null) {
                            String title = ResourceUtil.getString(R.string.gesture_ccw_circle_title);
                            String hint = ResourceUtil.getString(R.string.gesture_ccw_circle_hint);
                            android.graphics.drawable.Drawable startIcon = ResourceUtil.getDrawable(R.drawable.guideline_09);
                            android.graphics.drawable.Drawable endIcon = ResourceUtil.getDrawable(R.drawable.guideline_screenrecording);
                            new GestureCircleGuide(title, hint, startIcon, endIcon, gesture).show(mContext);
                            return;
                        }
                    } else if (titles.get(which).equals(ResourceUtil.getString(R.string.gesture_right_up_line))) {
                        // The same lookup as the circle rows, with another predefined id, paired
                        // with the chat title, hint and icons.
                        Gesture gesture = GestureLib.forType(1).getPredefinedGesture(57);
                        if (gesture != null) {
                            String title = ResourceUtil.getString(R.string.gesture_ai_chat_title);
                            String hint = ResourceUtil.getString(R.string.gesture_ai_chat_hint);
                            android.graphics.drawable.Drawable startIcon = ResourceUtil.getDrawable(R.drawable.guideline_home2);
                            android.graphics.drawable.Drawable endIcon = ResourceUtil.getDrawable(R.drawable.guideline_talk);
                            new GestureCircleGuide(title, hint, startIcon, endIcon, gesture).show(mContext);
                            return;
                        }
                    } else {
                        // Any title not matched above lands here, which covers the GestureConfig
                        // rows for ids 5, 4, 1, 2 and 3; they all open the same BackHomeGuidePage.
                        new BackHomeGuidePage().show(mContext);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        // rightIcons holds one play drawable per row, in the same order as titles.
        setRightIcons(rightIcons, null, null, null);

        setPositiveButton(R.string.guide_i_get_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Takes the holder built by the base class and resizes it, so every row in this dialog shares
     * the same fixed layout.
     */
    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder h = super.onCreateItemViewHolder(parent, viewType);
        // The icon is a 60dp square inside a row 76dp high, which leaves 16dp of vertical room
        // around the icon.
        h.iconView.getLayoutParams().width = h.iconView.getLayoutParams().height = ViewDimens.dpToPx(60);
        h.itemView.getLayoutParams().height = ViewDimens.dpToPx(76);
        // The play icon loses its background and does not take clicks of its own.
        h.rightIcon.setBackground(null);
        h.rightIcon.setClickable(false);
        return h;
    }

}
