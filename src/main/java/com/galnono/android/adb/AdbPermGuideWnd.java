package com.galnono.android.adb;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.RoundCornerLinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.AndroidUtils;

public class AdbPermGuideWnd extends RoundCornerLinearLayout {

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE),
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSPARENT);
    TextView pairButton;
    EditText pinInput;

    ImageView warnIcon;
    ImageView checkIcon;

    ArrayList dismissListeners = new ArrayList();
    View.OnClickListener pairClickListener = null;

    public AdbPermGuideWnd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public void addDismissListener(DismissListener2 dismissListener) {
        if (dismissListener == null) return;
        synchronized (this.dismissListeners) {
            if (!this.dismissListeners.contains(dismissListener)) {
                this.dismissListeners.add(dismissListener);
            }
        }
    }

    public void removeWindow() {
        windowManager.removeViewImmediate(this);
        windowManager = null;
        synchronized (dismissListeners) {
            Iterator it = dismissListeners.iterator();
            while (it.hasNext()) {
                ((DismissListener2) it.next()).onDismiss();
            }
            dismissListeners.clear();
        }
        pairClickListener = null;
    }

    public void showWarnIcon() {
        warnIcon.setVisibility(VISIBLE);
    }

    public void showCheckIcon() {
        checkIcon.setVisibility(VISIBLE);
    }

    public void removeDismissListener(DismissListener2 dismissListener) {
        if (dismissListener == null) return;
        synchronized (dismissListeners) {
            this.dismissListeners.remove(dismissListener);
        }
    }

    public String getPinCode() {
        return pinInput.getText().toString();
    }

    public void setInputEnabled(boolean enabled) {
        pairButton.setEnabled(enabled);
        pinInput.setEnabled(enabled);
        if (enabled) {
            FooApp.mainHandler.postDelayed(() -> {
                pinInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) AdbPermGuideWnd.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(pinInput, 1);
                }
            }, 200);
        }
    }

    public void setPairBtnClickListener(OnClickListener onClickListener) {
        this.pairClickListener = onClickListener;
        pairButton.setOnClickListener(onClickListener);
    }
}
