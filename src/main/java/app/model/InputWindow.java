/*
 * Shows a text prompt in a float window and reports the typed text when the prompt closes. The
 * constructor builds the window and its content up front. show installs the content, displays it,
 * focuses the field and raises the keyboard after a short delay, and records the instance for
 * dismissCurrent. The done button, the keyboard's done action and loss of focus each lead to
 * dismissal, and the window's dismiss listener then hands the current text to the DataCallback.
 */
package app.model;

import android.content.Context;
import android.content.res.Configuration;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.FooApp;

import callback.DataCallback;
import callback.DismissListener2;

import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class InputWindow implements WindowContent {
    /**
     * Set by show and cleared by dismissInput, so dismissCurrent reaches only the most recently
     * shown prompt.
     */
    private static InputWindow instance;

    private FrameLayout rootLayout;
    private EditText inputEdit;
    private ImageView doneButton;
    private DataCallback dataCallback = null;
    private FloatWindow window;

    public InputWindow() {
        window = FooApp.floatWindowManager.createWindow(FooApp.context);
        window.setOnDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Reads the field when the window is dismissed, so the callback gets the text as
                // it stands at that moment; with no callback set, the text is dropped.
                if(dataCallback != null)
                    dataCallback.onData("", inputEdit.getText().toString());
            }
        });
        // Adds resize mode to the window's own params, so the window is resized to make room for
        // the soft keyboard.
        window.getWndParams().softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        rootLayout = (FrameLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_input, null);
        inputEdit = (EditText)rootLayout.findViewById(R.id.foo_input_edittext);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_DONE is tested as a bit mask, so any action id that shares a bit with
                // it also triggers done. doneButton is assigned further down, which works because
                // this listener only runs after construction. Returning false lets the editor's
                // default handling run too.
                if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    doneButton.callOnClick();
                }
                return false;
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus closes the prompt; exceptions from dismiss are caught and printed.
                if (!hasFocus) {
                    try {
                        window.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        doneButton = (ImageView) rootLayout.findViewById(R.id.foo_input_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then hides the keyboard using the field's window token.
                dismissInput();
                ((InputMethodManager) FooApp.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    public static void dismissCurrent() {
        if (instance != null && instance.isShowing()) {
            instance.dismissInput();
        }
    }

    public void setPasswordMode(boolean showDots) {
        TransformationMethod transformation = showDots ? PasswordTransformationMethod.getInstance() : null;
        inputEdit.setTransformationMethod(transformation);
    }

    /**
     * Exceptions from dismiss are swallowed, and instance is cleared only when dismiss returns
     * normally.
     */
    public void dismissInput() {
        try{
            window.dismiss();
            instance = null;
        }catch (Exception e){}
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean configChanged) {
    }

    @Override
    public boolean handleBack() {
        if (window.isShown()) {
            window.dismiss();
            return true;
        }
        return false;
    }

    public boolean isShowing() {
        return window.isShown();
    }

    public void setDataCallback(DataCallback callback) {
        this.dataCallback = callback;
    }

    @Override
    public void onDestroy() {
    }

    public void show() {
        window.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        window.attachToWindow();
        window.show();
        // Focus and the keyboard are requested 100 ms later on the main handler, after show has
        // returned.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, 0);
            }
        }, 100L);
        instance = this;
    }
}
