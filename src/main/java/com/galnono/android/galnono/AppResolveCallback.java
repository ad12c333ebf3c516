/*
 * Handles the outcome of resolving an app for an intent. When no entry is chosen, it shows a
 * no-app toast, installs a local APK off the main thread, or asks the owner to show a plugin-type
 * dialog. When an entry is chosen, it launches the intent through the owner, counts a share in
 * share mode, and passes the entry to the optional result callback. All inputs are captured once
 * in the constructor and are final.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import callback.ItemList;
import callback.ResultCallback2;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.AppPickerLauncher;
import com.galnono.android.FooApp;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache.PreferEntry;
import app.util2.FileTypes;
import app.util2.ToastUtils;
import honor.HonorManager;

class AppResolveCallback implements ItemList {
    final Intent intent;
    final ArrayList shareItems;
    final Bitmap bitmap;
    final ResultCallback2 resultCallback;
    final boolean noFallback;
    final String path;
    final boolean isShare;
    final AppPickerLauncher picker;
    final MainUiCallback callback;

    AppResolveCallback(MainUiCallback ownerRef, boolean noFallback, String path, boolean isShare, Intent intent, ArrayList shareItems, Bitmap bitmap, AppPickerLauncher appPickerLauncher, ResultCallback2 callbackVar) {
        this.callback = ownerRef;
        this.noFallback = noFallback;
        this.path = path;
        this.isShare = isShare;
        this.intent = intent;
        this.shareItems = shareItems;
        this.bitmap = bitmap;
        this.picker = appPickerLauncher;
        this.resultCallback = callbackVar;
    }

    /**
     * A null preferEntry means no app was resolved. The fallback order is: noFallback, an empty
     * path or share mode each end in the no-app toast. An APK at a local path on a qualifying API
     * level is installed via the work handler. Any other path goes to the plugin-type dialog.
     */
    public void onSelect(String url, PreferEntry preferEntry) {
        if (preferEntry == null) {
            if (this.noFallback || AndroidUtils.isEmpty(this.path) || this.isShare) {
                ToastUtils.show(R.string.no_app_found, Toast.LENGTH_LONG);
            } else if (FileTypes.isApkFile(this.path) && AndroidVersion.isApiOk() && PathUtils2.isLocalPath(this.path)) {
                FooApp.workHandler.post(new NotifyMediaRunnable(this));
            } else {
                this.callback.showPluginTypeDialog(this.path);
            }
        } else {
            // Adds the fromGalnono extra only when this app's package is
            // com.galnono.android.galnono and the chosen entry is the video player package; both
            // comparisons ignore case.
            if (this.callback.owner.getContext().getPackageName().equalsIgnoreCase("com.galnono.android.galnono") && preferEntry.pkg.equalsIgnoreCase("com.galnono.android.galnono.fvvideoplayer")) {
                this.intent.putExtra("fromGalnono", true);
            }
            // The picker's X position is read at launch time and passed along with the share items
            // and bitmap.
            this.callback.startIntentForPlugin(this.intent, preferEntry, this.shareItems, this.isShare, this.bitmap, this.picker.getPickerX());
            if (this.isShare) {
                HonorManager.getInstance().addHonorProgress("SHARE", 1);
            }
            // resultCallback is optional; it receives the chosen entry only after the launch and
            // the share-progress update.
            ResultCallback2 callbackVar = this.resultCallback;
            if (callbackVar != null) {
                callbackVar.onResult(preferEntry);
            }
        }
    }
}
