package com.galnono.android.galnono.editurldb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.keywords.ServerApi;

import app.util2.AndroidUtils;
import app.util2.LocaleUtils;

/**
 * Edit form for one keyword URL record. showRecord must run first: it binds the views and sets
 * originalInfo, and every other method relies on both.
 */
public class EditUrl extends LinearLayout {
    EditText idEdit;
    EditText urlEdit;
    EditText titleEdit;
    EditText langEdit;
    EditText sensitivityEdit;
    ProgressBar progressBar;

    KeywordResultItem modifiedInfo = new KeywordResultItem();
    KeywordResultItem originalInfo = null;

    public EditUrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posted to the main thread because it is also reached from worker-thread callbacks, and views
     * may only be touched there.
     */
    private void hideProgress() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(GONE);
            }
        });
    }

    /**
     * Validates the form into modifiedInfo and returns an error message, or null if all is valid.
     * index, position and path always come from originalInfo, so these fields cannot be edited.
     * Fields set before a failing check stay in modifiedInfo.
     */
    private String getInfo() {
        modifiedInfo.index = originalInfo.index;
        modifiedInfo.position = originalInfo.position;
        modifiedInfo.path = originalInfo.path;

        try {
            modifiedInfo.count = Integer.parseInt(sensitivityEdit.getText().toString());
        } catch (NumberFormatException e) {
            return "sensitivity: only 0,1 allowed";
        }
        // Only 0 or 1 is accepted. Non-numeric text such as "abc" and out-of-range values such as
        // "2" both get this same message.
        if (modifiedInfo.count != 0 && modifiedInfo.count != 1)
            return "sensitivity: only 0,1 allowed";
        modifiedInfo.title = titleEdit.getText().toString().trim();
        if (modifiedInfo.title.length() == 0) return "title is empty";

        String lang = langEdit.getText().toString().trim();
        // "unknown" (any case) is the only way to store depth 0. A name that getLanguageId maps to
        // 0 is rejected as invalid.
        if (lang.equalsIgnoreCase("unknown")) {
            modifiedInfo.depth = 0;
        } else {
            int langId = LocaleUtils.getLocaleId(lang);
            if (langId == 0)
                return "invalid language";
            modifiedInfo.depth = langId;
        }

        return null;
    }

    public void deleteRecord(DataCallback callback) {
        // The visible progress bar is the busy flag. It is set here on the caller's thread but
        // cleared through a main-thread post, so it stays busy until that post runs. It is checked
        // before getInfo, which rewrites the modifiedInfo that a running request still reads.
        if (isOperationRunning()) {
            callback.onData(false, "previous operation is running..");
            return;
        }

        String checkInfo = getInfo();
        if (checkInfo != null) {
            callback.onData(false, checkInfo);
            return;
        }

        progressBar.setVisibility(VISIBLE);
        // Hides the progress bar before forwarding the result, so the caller sees the form idle
        // again.
        final DataCallback dcb = (result, msg) -> {
            resetProgress(EditUrl.this);
            callback.onData(result, msg);
        };

        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The server is changed first. The local list is only touched after the server
                // succeeds; on failure dcb is skipped, so progress is reset here.
                if (!ServerApi.deleteRecord(modifiedInfo.position)) {
                    resetProgress(EditUrl.this);
                    callback.onData(false, "delete remote record failed.");
                    return;
                }

                KeywordList.deleteUrl(modifiedInfo, dcb);
            }
        });
    }

    public void showRecord(KeywordResultItem curInfo) {
        idEdit = findViewById(R.id.edit_url_id);
        urlEdit = findViewById(R.id.edit_url_url);
        langEdit = findViewById(R.id.edit_url_lang);
        titleEdit = findViewById(R.id.edit_url_title);
        sensitivityEdit = findViewById(R.id.edit_url_sensitivity);
        progressBar = findViewById(R.id.edit_url_progress);

        idEdit.setText("" + curInfo.position);
        urlEdit.setText(curInfo.path);
        titleEdit.setText(curInfo.title);
        sensitivityEdit.setText("" + curInfo.count);
        String lang = LocaleUtils.getLanguageName(curInfo.depth);
        if (lang == null)
            lang = "unknown";
        langEdit.setText(lang);

        originalInfo = curInfo;

        // When index is 0 or differs from position, the title shown comes from KeywordList. The
        // record's own title stays if that lookup is empty.
        if (curInfo.index == 0 || curInfo.index != curInfo.position) {
            String title = KeywordList.getUrlTitle(curInfo.path, 1);
            if (!AndroidUtils.isEmpty(title))
                titleEdit.setText(title);
        }
    }

    static void resetProgress(EditUrl editUrl) {
        editUrl.hideProgress();
    }

    public boolean isOperationRunning() {
        return progressBar.getVisibility() == VISIBLE;
    }

    public void updateRecord(DataCallback callback) {
        if (isOperationRunning()) {
            callback.onData(false, "previous operation is running..");
            return;
        }

        String checkInfo = getInfo();
        if (checkInfo != null) {
            callback.onData(false, checkInfo);
            return;
        }

        progressBar.setVisibility(VISIBLE);
        final DataCallback dcb = (result, msg) -> {
            resetProgress(EditUrl.this);
            callback.onData(result, msg);
        };

        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ServerApi.updateRecord(modifiedInfo.position, modifiedInfo.title, modifiedInfo.depth, modifiedInfo.count)) {
                    resetProgress(EditUrl.this);
                    callback.onData(false, "update remote record failed.");
                    return;
                }

                KeywordList.updateUrl(modifiedInfo, dcb);
            }
        });
    }

    public KeywordResultItem getModifiedInfo() {
        return modifiedInfo;
    }
}
