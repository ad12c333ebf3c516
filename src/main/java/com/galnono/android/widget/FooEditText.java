/*
 * Adds cursor-aware text editing and a size-change callback to EditText. insertText and
 * deleteSelection act on the current selection the way typing and backspace do. A registered
 * DataCallback receives the view, with null data, after each size change.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.EditText;

import callback.DataCallback;

public class FooEditText extends EditText {
    DataCallback sizeChangedListener = null;

    public FooEditText(Context context) {
        super(context);
    }

    public FooEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void insertText(String text) {
        if (text == null) {
            return;
        }
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // With a bare caret the text is inserted at the caret. Otherwise the selection is
        // replaced, and the caret is placed right after the new text. Example: "abcdef" with 2..4
        // selected and "XY" gives "abXYef", caret at 4.
        if (selectionStart == selectionEnd) {
            getText().insert(selectionStart, text);
            return;
        }
        getText().replace(selectionStart, selectionEnd, text);
        setSelection(selectionStart + text.length());
    }

    public void deleteSelection() {
        if (!TextUtils.isEmpty(getText().toString())) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            // A bare caret deletes one character before it, like backspace: "abc" with the caret
            // at 2 becomes "ac". A caret at 0 deletes nothing, and a selection is deleted whole.
            if (selectionStart == selectionEnd) {
                if (selectionStart > 0) {
                    getText().delete(selectionStart - 1, selectionStart);
                }
            } else {
                getText().delete(selectionStart, selectionEnd);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.sizeChangedListener != null) {
            this.sizeChangedListener.onData(this, null);
        }
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback callback) {
        super.setCustomSelectionActionModeCallback(callback);
    }

    public void setSizeChangedListener(DataCallback dataCallback) {
        this.sizeChangedListener = dataCallback;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(callback);
    }
}
