/*
 * Shows a full-screen temporary float window holding an action picker for the given query, package
 * and class. The window is kept in the service's tempFloatWindow. CaptureResultCallback dismisses
 * and clears it once a pick arrives. WindowVisibilityListener switches remote auto-hide as the
 * window shows and hides. After showing, the remote service's onStop2 is called.
 */
package com.galnono.android.galnono;

import android.view.WindowManager;

import app.picker.ActionPicker;
import app.util2.AndroidUtils;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ui.FooFloatWndUI;

class ShowFloatWndTask implements Runnable {

    final MainUiStub stub;
    final String query;
    final String packageName;
    final String className;

    ShowFloatWndTask(MainUiStub stub, String query, String packageName, String className) {
        this.stub = stub;
        this.query = query;
        this.packageName = packageName;
        this.className = className;
    }

    @Override
    public void run() {
        // A window left from an earlier run is dismissed before the field is overwritten, so it
        // does not stay open.
        if (stub.mainService.tempFloatWindow != null) stub.mainService.tempFloatWindow.dismiss();
        ActionPicker.dialogShowing = false;

        stub.mainService.tempFloatWindow = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(FooApp.context);

        stub.mainService.tempFloatWindow.setFlags(0);
        // When wndParams is null, the size stays as createWindow left it.
        if (stub.mainService.tempFloatWindow.wndParams != null) {
            stub.mainService.tempFloatWindow.wndParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            stub.mainService.tempFloatWindow.wndParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        stub.mainService.tempFloatWindow.setWindowType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
        ActionPicker.showActionPickerWithFlags(stub.mainService.tempFloatWindow.getUICreator(), new CaptureResultCallback(this), true, true, true, query, packageName, className, null, null, false, true);

        stub.mainService.tempFloatWindow.setWindowVisibleListener(new WindowVisibilityListener(this));
        stub.mainService.tempFloatWindow.show();

        try {
            // A remote failure here is ignored, and the window stays shown.
            stub.mainService.getRemoteService().onStop2();
        } catch (Exception ignored) {
        }
    }
}
