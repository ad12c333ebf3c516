/*
 * Collects a new broadcast's name, action and optional extras map, checks them and builds a
 * BroadcastItem. Tapping the extra row opens an option dialog; its result replaces extra and is
 * shown in the row's text on the main thread. buildBroadcast copies the inputs as they are and
 * checks nothing, so all validation rests on validate.
 */
package app.picker2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;

import java.util.List;

import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;

import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.WorkflowActivity;
import workflow3.BroadcastItem;
import workflow3.MapValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NewBroadcastDialog extends StandardDialog {
    FVEditInput nameInput;
    FVEditInput actionInput;
    View extraRow;
    TextView extraValueView;
    /**
     * Null until the option dialog returns a MapValue; buildBroadcast passes it on unchanged, so
     * extras may be null.
     */
    MapValue extra = null;

    public NewBroadcastDialog(Context context, String name, TaskContext tContext) {
        super(context, name, tContext);
        initViews();
    }

    public BroadcastItem buildBroadcast() {
        BroadcastItem broadcastItem = new BroadcastItem();
        broadcastItem.name = nameInput.getInputValue();
        broadcastItem.action = actionInput.getInputValue();
        broadcastItem.extras = this.extra;
        return broadcastItem;
    }

    public void initViews() {
        setBodyView(ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.new_broadcast_dlg, null));
        nameInput = (FVEditInput) dialogView.findViewById(R.id.broadcast_name);
        actionInput = (FVEditInput) dialogView.findViewById(R.id.broadcast_action);
        extraRow = dialogView.findViewById(R.id.broadcast_extra_row);
        extraValueView = (TextView) dialogView.findViewById(R.id.broadcast_extra_value);
        extraRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WorkflowActivity.ActivityArg argInfo = new WorkflowActivity.ActivityArg();
                argInfo.indices = new int[]{10};
                argInfo.showLabel = false;
                argInfo.editable = false;
                argInfo.fixed = false;
                argInfo.position = 1;
                TaskUtils.showOptionDialog("Extra", NewBroadcastDialog.this.extra, null, argInfo, null, FloatWindowManager.getUICreatorOf(extraRow), new DataCallback() {
                    public void onData(Object err, Object data) {
                        // A result that is not a MapValue keeps the previous extra, but the label
                        // is still refreshed. The text update is posted to the main handler, so it
                        // runs on the main thread whichever thread delivers the result.
                        if ((data instanceof MapValue)) {
                            NewBroadcastDialog.this.extra = (MapValue) data;
                        }
                        FooApp.mainHandler.post(new Runnable() {
                            public void run() {
                                TextView textView = NewBroadcastDialog.this.extraValueView;
                                MapValue mapValue = NewBroadcastDialog.this.extra;
                                textView.setText(mapValue == null ? "" : mapValue.getName());
                            }

                        });
                    }

                });
            }

        });
    }

    /**
     * Checks in order and stops at the first failure, setting an error on the field concerned:
     * empty name, then empty action, then a name already in use. A name counts as taken when it
     * matches, ignoring case, a common intent name or the name of any stored item of type 9; for
     * example "Boot" is rejected if a stored broadcast is named "boot". The flag unique is set on
     * such a match and leads to the already_exists error.
     */
    public boolean validate() {
        boolean unique = false;
        boolean valid = true;
        if (AndroidUtils.isEmpty(nameInput.getInputValue())) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        } else if (AndroidUtils.isEmpty(actionInput.getInputValue())) {
            actionInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        } else {
            List<BroadcastItem> common = BroadcastItem.getCommonIntents();
            for (int i = 0; i < common.size(); i++) {
                if (common.get(i).name.equalsIgnoreCase(nameInput.getInputValue())) {
                    unique = true;
                    break;
                }
            }
            if (!unique) {
                List broadcasts = WfData.getItemsByType(9);
                // A null list from getItemsByType means no stored broadcasts, so only the common
                // names are checked.
                if (broadcasts != null) {
                    for (int i2 = 0; i2 < broadcasts.size(); i2++) {
                        if (nameInput.getInputValue().equalsIgnoreCase(((BroadcastItem) broadcasts.get(i2)).name)) {
                            unique = true;
                            break;
                        }
                    }
                }
            }
            if (unique) {
                valid = false;
            }
            if (!valid) {
                nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                return false;
            }
            return true;
        }
    }
}
