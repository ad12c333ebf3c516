/*
 * Receives share intents from other apps and adds their text or files to the app's clipboard, then
 * finishes at once whatever the outcome. Single shares go through copyUri or copyText, and
 * multiple-file shares go through copyIntentStreams; each adds clips through ClipboardMgr and
 * shows a success toast once its clips are added. URIs become local paths according to scheme and
 * host: content URIs from the media provider or from FvProvider are resolved, other content URIs
 * are refused, and any other scheme uses the URI path directly.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.android.FvProvider;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ToastUtils;

/**
 * support share text/images from other app to FooClipboard
 */
public class FooClipboardProxy extends BaseActivity {
    /**
     * A null URI is ignored without a toast. A null scheme does not count as content, so it falls
     * to the getPath branch.
     */
    void copyUri(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.startsWith("content")) {
                // Media provider URIs are converted from their full string form.
                if ("media".equals(uri.getHost())) {
                    String auth = uri.toString();
                    String path = PathUtils2.toLocalPath(auth);
                    ClipboardMgr.addUriClip(path);
                } else if (uri.toString().startsWith(FvProvider.contentUriPrefix)) {
                    String path = AndroidUtils.getPathFromUri(uri);
                    // An FvProvider URI that cannot be resolved to a path adds nothing and shows
                    // the unsupported-path toast instead of the success toast.
                    if (path == null) {
                        Toast.makeText(this, R.string.unsupport_path, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ClipboardMgr.addUriClip(path);
                } else {
                    Toast.makeText(this, R.string.unsupport_path, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // Non-content schemes such as file use the URI path as is.
                ClipboardMgr.addUriClip(uri.getPath());
            }
            ToastUtils.show(R.string.copy_to_clipboard, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles each URI as copyUri does. The first unsupported or unresolvable URI stops the loop,
     * so earlier URIs stay added, later ones are dropped, and no success toast appears. A missing
     * list does nothing.
     */
    void copyIntentStreams(Intent intent) {
        ArrayList<Uri> uried = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uried != null) {
            for (Uri l : uried) {
                String scheme = l.getScheme();
                if (scheme != null && scheme.startsWith("content")) {
                    if ("media".equals(l.getHost())) {
                        String auth = l.toString();
                        String path = PathUtils2.toLocalPath(auth);
                        ClipboardMgr.addUriClip(path);
                    } else if (l.toString().startsWith(FvProvider.contentUriPrefix)) {
                        String path = AndroidUtils.getPathFromUri(l);
                        if (path == null) {
                            Toast.makeText(this, R.string.unsupport_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                        ClipboardMgr.addUriClip(path);
                    } else {
                        Toast.makeText(this, R.string.unsupport_path, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    ClipboardMgr.addUriClip(l.getPath());
                }
            }
            ToastUtils.show(R.string.copy_to_clipboard, Toast.LENGTH_LONG);
        }
    }

    void copyText(String text) {
        // The value returned by addTextClipAndGet is not used here.
        ClipboardMgr.addTextClipAndGet(text);
        ToastUtils.show(R.string.copy_to_clipboard, Toast.LENGTH_LONG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Any exception while reading extras or adding clips is logged, and the activity still
        // finishes.
        try {
            // Both actions need a non-null type; any other action, or a missing type, adds
            // nothing.
            if (Intent.ACTION_SEND.equals(action) && type != null) {

                // A stream extra takes precedence; text is used only when there is no stream, and
                // empty text is ignored.
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    copyUri(uri);
                } else {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (!AndroidUtils.isEmpty(text)) {
                        copyText(text);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) &&
                    type != null) {
                copyIntentStreams(intent);

            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("FooClipboardProxy", "FooClipboardProxy -> onCreate() " + e.getMessage(), e);
        }
        // Finishing in every case keeps this activity from staying open.
        finish();
    }

}
