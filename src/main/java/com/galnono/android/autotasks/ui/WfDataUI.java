/*
 * Renders one workflow data value as a row: an optional leading icon chosen from the data's
 * concrete type, the value text, a delete button and a right-hand icon shown only for gesture
 * conditions. The child views are looked up lazily on the first bind or setSeparatorVisible call,
 * so the layout must already contain them. Clicks on the delete and right icons go to listeners
 * stored in fields, which pass this row rather than the tapped child, and those listeners may be
 * set before or after binding.
 */
package com.galnono.android.autotasks.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.CircleImageView;

import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import accessibility.input.ActionSetManager;

import image.FormatIconCache;

import workflow.TaskUtils;
import workflow.WorkflowManager2;

import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.AppItem;
import workflow3.DataRef;
import workflow3.FileCondition;
import workflow3.GestureCondition;
import workflow3.ShortcutItem;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfDataUI extends BorderLinearLayout {


    TextView valueView;

    CircleImageView iconView;

    View separatorView;

    LinearLayout contentLayout;

    CircleImageView delView;

    CircleImageView rightIconView;

    /**
     * Content gravity captured on the first bind; the padding and width choice compares against
     * this stored value, not the latest argument.
     */
    private int gravity;


    public WfDataUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tries each supported data type in a fixed order and returns at the first one that yields an
     * icon; anything that matches no case, or matches but has nothing to show, ends with the icon
     * hidden.
     */
    private void setIconByData(WfData data) {

        if (data instanceof ShortcutItem && ((ShortcutItem) data).shortcut != null) {
            ShortcutItem item = (ShortcutItem) data;
            iconView.setVisibility(VISIBLE);
            iconView.setImageBitmap(item.shortcut.getBitmap());
            iconView.setBgByTheme(false, 0);
            return;
        }

        if (data instanceof AppItem) {
            AppItem item = (AppItem) data;
            // An app item with no package hides the icon at once, without trying the later type
            // checks.
            if (AndroidUtils.isEmpty(item.pkg)) {
                iconView.setVisibility(View.GONE);
                return;
            }

            Drawable dr = null;
            // For the package name "all" (any case) no icon is looked up, so dr stays null and the
            // method continues to the remaining checks.
            if (!item.pkg.equalsIgnoreCase("all"))
                dr = PackageUtils.getAppIcon(FooApp.context, item.pkg, null);
            if (dr != null) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageDrawable(dr);
                iconView.setBgByTheme(false, 0);
                return;
            }
        }

        if (data instanceof Text) {
            Text text = (Text) data;
            // Text type 2 gets a generated action-set icon on a themed background; types 1 and 3
            // get an app icon looked up from the text, framed in a white circle.
            if (text.textType == 2) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageBitmap(ActionSetManager.generateIcon(ActionSetManager.getActionSet(text.text)));
                iconView.setBgByTheme(true, -1);
                return;
            }

            if (text.textType == 1 || text.textType == 3) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageBitmap(AndroidUtils.getAppIcon(text.text));
                iconView.setCircleStyle(true, ResourceUtil.getColor2(R.color.white), true, true);
                return;
            }
        }

        if (data instanceof FileCondition) {
            // Any failure while resolving the path or its format is swallowed, leaving the later
            // checks and finally the hidden icon.
            try {
                boolean isDir = false;
                FileItem2 file = FileItem2.create(((FileCondition) data).path);
                isDir = file.isDirectory2();

                if (isDir) {
                    iconView.setVisibility(VISIBLE);
                    iconView.setImageResource(R.drawable.file_format_folder);
                    iconView.setBgByTheme(false, 0);
                    return;
                } else {
                    // A non-directory gets the cache entry for its path's type code; an entry with
                    // no drawable falls back to its format resource, and no entry falls through.
                    FormatIconCache.FormatEntry entry = FormatIconCache.getInstance().getEntry(FileTypes.getTypeCode(((FileCondition) data).path));
                    if (entry != null) {
                        iconView.setVisibility(VISIBLE);
                        if (entry.icon != null) {
                            iconView.setImageDrawable(entry.icon);
                        } else {
                            iconView.setImageResource(entry.format);
                        }
                        iconView.setBgByTheme(false, 0);
                        return;
                    }
                }
            } catch (Exception err) {
            }
        }

        if (data instanceof DataRef) {
            DataRef ref = (DataRef) data;
            // A data reference shows a badge only when its id is positive and both the workflow
            // and that activity are found; e.g. activityId 3 in an existing workflow shows badge 3
            // on a background sized by the activity thumbnail.
            if (ref.activityId > 0) {
                Workflow wf = WorkflowManager2.findWorkflow(ref.wfName);
                if (wf != null && wf.rootActivity != null) {
                    WorkflowActivity activity = wf.getActivityById(ref.activityId);
                    if (activity != null) {
                        iconView.setVisibility(VISIBLE);
                        iconView.setBadge(ref.activityId, ResourceUtil.getColor2(R.color.text_workflow_data_number));
                        WorkflowActivity.Thumbnail displayIcon = activity.getThumbnail();
                        iconView.setBgByTheme(true, displayIcon.size);
                        return;
                    }
                }

            }
        }

        iconView.setVisibility(View.GONE);
    }


    public void setData(WfData item, String extra) {
        bind(item, extra, false, Gravity.TOP | Gravity.LEFT, false);
    }

    /**
     * Kept in fields so the click handlers installed once in bind read whichever listener is
     * current at click time.
     */
    View.OnClickListener delListener = null;
    View.OnClickListener rightIconListener = null;

    /**
     * View lookup, delete-button visibility, click wiring and gravity run only while delView is
     * still null, so showParamDel and gravity take effect on the first call only; icon, text,
     * colours and layout are refreshed on every call.
     */
    public void bind(WfData data, String extra, boolean showParamDel, int gravity, boolean disableSet) {
        if (delView == null) {
            iconView = (CircleImageView) findViewById(R.id.wf_data_icon);
            iconView.setEnableThemeBitmapBg(true);
            valueView = (TextView) findViewById(R.id.wf_data_val);
            contentLayout = findViewById(R.id.wf_data_ui);
            separatorView = findViewById(R.id.wf_data_sep);
            delView = findViewById(R.id.wf_data_del);
            delView.setVisibility(showParamDel ? VISIBLE : GONE);
            delView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delListener != null)
                        delListener.onClick(WfDataUI.this);
                }
            });

            rightIconView = findViewById(R.id.wf_data_right_icon);
            rightIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rightIconListener != null)
                        rightIconListener.onClick(WfDataUI.this);
                }
            });


            contentLayout.setGravity(this.gravity = gravity);

        }

        if (data instanceof GestureCondition) {
            rightIconView.setVisibility(VISIBLE);
        } else {
            rightIconView.setVisibility(GONE);
        }

        setIconByData(data);

        // The value's own name is shown when it is non-empty; otherwise the caller's extra string
        // is used.
        String text = "";
        if (!TaskUtils.isEmpty(data))
            text = data.getName();
        else
            text = extra;

        // Long values are cut to 512 characters plus an ellipsis, so a 600-character name becomes
        // 515 characters; a name of exactly 512 still gets the ellipsis.
        if (text.length() >= 512)
            text = text.substring(0, 512) + "...";

        valueView.setText(text);
        valueView.setTextColor(ResourceUtil.getColor2(TaskUtils.isEmpty(data) ? R.color.text_ff888888 : R.color.text_workflow_content));
        // Disabled rows and Text values of type 9 are shown grey italic, overriding the colour
        // just set; all other rows are reset to the default typeface, since a row can be bound
        // again.
        if (disableSet || (data instanceof Text && ((Text) data).textType == 9)) {
            valueView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            valueView.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
        } else {
            valueView.setTypeface(Typeface.DEFAULT);
        }

        // Centered rows drop the left padding and let the value wrap its content; any other
        // gravity gets a 48dp left indent and the value takes the remaining width through weight 1
        // with zero width.
        if (this.gravity == (Gravity.CENTER | Gravity.TOP)) {
            setPadding(0, getPaddingTop(), getPaddingRight(), getPaddingBottom());
            LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams) valueView.getLayoutParams();
            temp.weight = 0;
            temp.width = LayoutParams.WRAP_CONTENT;
            valueView.setLayoutParams(temp);
        } else {
            setPadding(ViewDimens.dpToPx(48), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams) valueView.getLayoutParams();
            temp.weight = 1;
            temp.width = 0;
            valueView.setLayoutParams(temp);
        }
    }


    /**
     * Can run before bind, so it looks up the icon, value and separator views itself; INVISIBLE
     * keeps the separator's space in the layout.
     */
    public void setSeparatorVisible(boolean visible) {
        if (iconView == null) {
            iconView = (CircleImageView) findViewById(R.id.wf_data_icon);
            iconView.setEnableThemeBitmapBg(true);
            valueView = (TextView) findViewById(R.id.wf_data_val);
            separatorView = findViewById(R.id.wf_data_sep);
        }

        separatorView.setVisibility(visible ? VISIBLE : INVISIBLE);

    }

    public void setParamDelListener(View.OnClickListener listener) {
        delListener = listener;
    }

    public void setRightIconClickListener(View.OnClickListener l) {
        rightIconListener = l;
    }

}
