/*
 * Turns the checked rows of the type selection dialog into a list of values and hands it to the
 * callback. It then matches the enabled state of the FooWorkflowStarter component to whether a
 * usable workflow exists. Rows before the built-in count map to builtInValues at the same index;
 * later rows map into customValues.
 */
package com.galnono.android.galnono.workflow;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.galnono.FooWorkflowStarter;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

import workflow.WorkflowManager2;

class ConfirmInputListener implements View.OnClickListener {
    final MultiChoiceDialog dialog;
    final ArrayList items;
    final String[] builtInNames;
    final String[] builtInValues;
    final List customValues;
    final int builtInCount;
    final DataCallback callback;

    ConfirmInputListener(MultiChoiceDialog dialog, ArrayList items, String[] builtInNames, String[] builtInValues, List customValues, int builtInCount, DataCallback callback) {
        this.dialog = dialog;
        this.items = items;
        this.builtInNames = builtInNames;
        this.builtInValues = builtInValues;
        this.customValues = customValues;
        this.builtInCount = builtInCount;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed first, so it closes even if the callback or the package manager
        // call throws.
        dialog.dismiss();
        List selectedValues = new ArrayList();
        for (int i = 0; i < items.size(); ++i) {
            if (((MultiChoiceDialog.ChoiceItem) items.get(i)).checked) {
                // With 5 built-in rows, checked row 6 yields customValues.get(1).
                if (i < builtInNames.length) {
                    selectedValues.add(builtInValues[i]);
                } else {
                    selectedValues.add(customValues.get(i - builtInCount));
                }
            }
        }
        // The target is null, and the list is empty when nothing is checked.
        callback.onData(null, selectedValues);
        // Enable the workflow starter component only while a usable workflow exists
        try {
            ComponentName componentName = new ComponentName(FooApp.context.getPackageName(), FooWorkflowStarter.class.getName());
            PackageManager pm = FooApp.context.getPackageManager();
            int state = pm.getComponentEnabledSetting(componentName);
            boolean hasWf = WorkflowManager2.hasUsableWorkflow();
            // State 2 is COMPONENT_ENABLED_STATE_DISABLED, 0 is default and 1 is enabled; flag 1
            // is DONT_KILL_APP, so the change does not stop the app process. A disabled component
            // is enabled once a workflow is usable, and a default or enabled one is disabled when
            // none is.
            if (state == 2 && hasWf) {
                pm.setComponentEnabledSetting(componentName, 1, 1);
            } else if ((state == 0 || state == 1) && !hasWf) {
                pm.setComponentEnabledSetting(componentName, 2, 1);
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "exception", e);
        }
    }
}
