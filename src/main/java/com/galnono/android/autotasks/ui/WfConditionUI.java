/*
 * Summary card for how a workflow starts. With autoStart and a WaitActivity root it shows a
 * condition hint, the event count and up to three event icons; otherwise it shows an input title
 * with up to three user-facing MIME type names. bind looks up the views and must run before
 * refresh. A click opens the matching editor and refreshes the card once the edit is confirmed or
 * the new types are delivered.
 */
package com.galnono.android.autotasks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.CircleImageView;

import callback.DataCallback;

import java.util.List;

import app.model.FloatWindowManager;
import app.picker2.ActionListener;
import app.picker2.WfConditionDialog;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.workflow2.WaitActivity;

import workflow.TaskUtils;

import workflow2.EventDesc;
import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfConditionUI extends BorderLinearLayout {

    private Workflow condition;
    TextView titleText, mimeText;
    CircleImageView icon1, icon2, icon3;

    public WfConditionUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Event type 0 marks an empty slot, so with two events the third icon is hidden; events past
     * the third are ignored.
     */
    final void updateIcons() {
        int[] icons = new int[]{0, 0, 0};
        CircleImageView[] iconViews = new CircleImageView[]{icon1, icon2, icon3};
        if (condition.autoStart && condition.rootActivity instanceof WaitActivity) {
            WaitActivity waitActivity = (WaitActivity) condition.rootActivity;
            if (waitActivity.events != null && waitActivity.events.size() > 0) {
                for (int i = 0; i < waitActivity.events.size(); i++) {
                    if (i >= 3) break;
                    icons[i] = waitActivity.events.get(i).type;
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            if (icons[i] == 0) {
                iconViews[i].setVisibility(GONE);
            } else {
                iconViews[i].setVisibility(VISIBLE);
                iconViews[i].setImageDrawable(ResourceUtil.getDrawable(EventDesc.iconForType(icons[i])));
                iconViews[i].setBgByTheme(true, EventDesc.colorForType(icons[i]));
            }
        }

    }

    final void updateText() {
        String title = null;
        String mime = null;
        // The else branch covers every other case, including autoStart with a root that is not a
        // WaitActivity.
        if (condition.autoStart && condition.rootActivity instanceof WaitActivity) {
            title = ResourceUtil.getString(StringResources.set_condition_hint);
            WaitActivity waitActivity = (WaitActivity) condition.rootActivity;
            if (waitActivity.events != null && waitActivity.events.size() > 0) {
                // For example, five events give the hint followed by "(5)".
                title += ("(" + waitActivity.events.size() + ")");
            }
            mimeText.setVisibility(GONE);
        } else {
            title = ResourceUtil.getString(StringResources.task_input);
            mimeText.setVisibility(VISIBLE);
            mime = null;
            // Joins up to three names with "/" and marks overflow, so four types a, b, c, d give
            // "a/b/c...". mimeTypes must not be null here.
            for (int i = 0; i < condition.mimeTypes.size(); i++) {
                if (i >= 3) break;
                if (i > 0)
                    mime += "/";
                if (mime == null)
                    mime = TaskUtils.findUserMimeType((String) condition.mimeTypes.get(i));
                else
                    mime += TaskUtils.findUserMimeType((String) condition.mimeTypes.get(i));
            }

            if (condition.mimeTypes.size() > 3) {
                mime += "...";
            }
            mimeText.setText(mime);
        }

        titleText.setText(title);
    }

    /**
     * Stores the workflow and caches its views; updateText and updateIcons rely on these fields.
     */
    public void bind(Workflow condition, ActionListener listener) {
        this.condition = condition;
        titleText = findViewById(R.id.wf_auto_start_cond_text);
        icon1 = findViewById(R.id.wf_auto_start_cond_icon1);
        icon2 = findViewById(R.id.wf_auto_start_cond_icon2);
        icon3 = findViewById(R.id.wf_auto_start_cond_icon3);
        icon1.setEnableThemeBitmapBg(true);
        icon2.setEnableThemeBitmapBg(true);
        icon3.setEnableThemeBitmapBg(true);
        mimeText = findViewById(R.id.wf_auto_start_mime_text);

        updateText();
        updateIcons();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the task is enabled, edits are refused with a long toast.
                if (TaskUtils.isTaskEnabled(condition)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }
                if (condition.autoStart) {
                    // The cast assumes an autoStart workflow always has a WaitActivity root.
                    WfConditionDialog dialog = new WfConditionDialog(FooApp.context,
                            ResourceUtil.getString(StringResources.set_condition_hint),
                            FloatWindowManager.getUICreatorOf(WfConditionUI.this),
                            condition, (WaitActivity) condition.rootActivity, listener);
                    // Confirming closes the dialog and redraws the card from the condition object
                    // that was passed to the dialog.
                    dialog.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            updateText();
                            updateIcons();
                        }
                    });
                    dialog.setSmallBottomBtnStyle();
                    dialog.show();
                } else {
                    // Hands the current types to the listener. The callback replaces the list,
                    // marks the activity as attached and asks the listener to refresh.
                    listener.onItemsLoaded(condition.mimeTypes, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            condition.mimeTypes = (List) value;
                            condition.activityAttached = true;
                            listener.onRefresh();
                        }
                    });
                }
            }
        });
    }

    /**
     * Redraws the text and icons from the bound workflow after outside changes.
     */
    public void refresh() {
        updateText();
        updateIcons();
    }
}
