package com.galnono.android.galnono;

import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidVersion;

/**
 * Opens the image widget in edit mode inside its own floating window. If the stub already has a
 * window, it only shows that window's status bar.
 */
class ShowWidgetTask implements Runnable {
    final MainUiStub mainUiStub;

    ShowWidgetTask(MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void run() {
        // An existing window is reused, so this task never creates a second window while
        // mainWindow is set.
        if (mainUiStub.mainWindow != null) {
            mainUiStub.mainWindow.setStatusBarVisible(true);
            return;
        }
        FVImageWidget fvImageWidget = (FVImageWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget, null);
        fvImageWidget.setTag(StoragePaths.marker);
        fvImageWidget.initViews(true);
        fvImageWidget.setSaveVisible(false);
        fvImageWidget.setSettingVisible(false);
        fvImageWidget.enterPaintMode();
        fvImageWidget.setBackgroundResource(R.drawable.border);
        fvImageWidget.exitPending = true;
        ImageWidgetPanel panel = new ImageWidgetPanel(this, fvImageWidget);
        // The window is created only after the panel exists, because setContentView needs it.
        mainUiStub.mainWindow = FooApp.floatWindowManager.createWindow(FooApp.context);
        mainUiStub.mainWindow.setContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainUiStub.mainWindow.attachToWindow();
        // These params are changed after show() only when the keep-notification-bar setting is on.
        // onResume is called only on that path.
        WindowManager.LayoutParams params = mainUiStub.mainWindow.getWndParams();
        mainUiStub.mainWindow.setWindowIconDrawable(R.drawable.foo_draw);
        // 8 = FLAG_NOT_FOCUSABLE
        mainUiStub.mainWindow.setFlags(mainUiStub.mainWindow.getFlags() | 8);
        mainUiStub.mainWindow.show();
        if (AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false)) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // Cutout mode is set only on API 28 and above.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                WindowCutout.setCutoutMode(params, 1);
            }
            mainUiStub.mainWindow.onResume();
        }
        // The exit listener is attached last, once the window is already shown.
        fvImageWidget.setEditModeExitListener(new ImageCaptureCallback(this, fvImageWidget));
    }
}
