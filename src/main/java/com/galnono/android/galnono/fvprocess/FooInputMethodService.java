package com.galnono.android.galnono.fvprocess;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galnono.android.galnono.fvvideoplayer.R;

public class FooInputMethodService extends InputMethodService {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    public static FooInputMethodService instance;
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public View onCreateInputView() {
        return getLayoutInflater().inflate(R.layout.fv_fake_keyboard, null);
    }

    /**
     * Returns false when no input connection exists. A cursor position of 1 places the cursor
     * after the committed text.
     */
    public boolean commitText(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return false;

        return ic.commitText(text, 1);
    }

    @Override
    public void onInitializeInterface() {
    }
}
