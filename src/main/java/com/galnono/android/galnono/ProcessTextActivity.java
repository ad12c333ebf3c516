/*
 * Handles text sent through Intent.EXTRA_PROCESS_TEXT. On the full build with FVMainUIService
 * running, it shows the text as a selected candidate in the clipboard float. On the lite build, it
 * adds the text to the clipboard and shows a toast. It then sets RESULT_OK and finishes at once.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.capture.CandidateData;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ProcessTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When StoragePaths.appVersion is at least M, the window becomes edge to edge with
        // transparent bars; otherwise Theme_NoDisplay is applied.
        if (StoragePaths.appVersion >= Build.VERSION_CODES.M) {
            Window w = this.getWindow();
            w.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            setTheme(android.R.style.Theme_NoDisplay);
        }
        // Failures are only printed, so the result is still set and the activity still finishes.
        try {
            Intent txtIntent = getIntent();
            CharSequence text = txtIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);

            // Null text, or a full build without a running service, leads to no action.
            if (text != null && FVMainUIService.getInstance() != null && !FooApp.isFvLite) {
                CandidateData cd = new CandidateData(text.toString());
                cd.selected = true;
                FVMainUIService.getInstance().showClipboardFloat(cd);
            } else if (text != null && FooApp.isFvLite) {
                ClipboardMgr.addTextClipAndGet(text.toString());
                ToastUtils.show(R.string.copy_to_clipboard, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is set without a data intent.
        setResult(RESULT_OK);
        finish();
    }
}
