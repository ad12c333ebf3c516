/*
 * Settings screen for clearing the temporary directory and the browsing history, plus two switches
 * that store auto_clear_histroy and auto_clear_cache in AppSettings2. Each clear action asks for
 * confirmation in a MessageDialog and then does the work on a new thread. The volatile cleaning
 * flag is shared between the UI thread and the cache worker, and keeps a second cache clear from
 * starting while one runs. History clearing has no such guard.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galnono.android.StoragePaths;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;
import com.galnono.android.widget.FVWebWidget;

import app.filetype.HistoryCache;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import image.ImageLoader;

public class FooSettingClean extends FooInternalUI {
    private boolean initialized = false;
    /**
     * Written by the worker thread and read on the UI thread, hence volatile. It stays true from
     * confirm until the worker finishes, even if the worker throws.
     */
    volatile boolean cleaning = false;

    public FooSettingClean(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static bridges called from the click handlers in initViews.
     */
    static void clearCache(FooSettingClean fooSettingClean) {
        fooSettingClean.showClearCacheDialog();
    }

    static void clearHistory(FooSettingClean fooSettingClean) {
        fooSettingClean.showClearHistoryDialog();
    }

    /**
     * Returns at once while a clear is running, before any dialog is shown.
     */
    private void showClearCacheDialog() {
        if (cleaning)
            return;

        final MessageDialog dialog = new MessageDialog(context,
                ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_hint), ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_clear_cache) + "?",
                FloatWindowManager.getUICreatorOf(this));
        dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Set on the UI thread before the worker starts, so a reopened dialog already
                // sees it.
                cleaning = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageLoader.stopLoading();
                            FileItem2 f = FileItem2.create(StoragePaths.tmpDir);
                            if (f != null) {
                                f.deleteQuietly();
                            }
                            // The success toast is posted to mainHandler. A thrown exception skips
                            // it and shows no failure message, but cleaning is still reset below.
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.task_success, Toast.LENGTH_LONG);
                                }
                            });
                        } catch (Exception e) {
                        }
                        cleaning = false;
                    }
                }).start();
            }
        });
        dialog.setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showClearHistoryDialog() {
        final MessageDialog dialog = new MessageDialog(context,
                ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_hint), ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_clear_history) + "?",
                FloatWindowManager.getUICreatorOf(this));
        dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Shows the start and done toasts straight from this worker thread.
                // notifyTaskStart and notifyTaskEnd bracket the work, with the end call in finally
                // so it runs even if clearing throws.
                new Thread() {
                    public void run() {
                        try {
                            AndroidUtils.notifyTaskStart();
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.history_clearing, Toast.LENGTH_LONG);
                            HistoryCache.getInstance().clear();
                            FVWebWidget.clearIconCache();
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.clear_history_done, Toast.LENGTH_LONG);
                        } finally {
                            AndroidUtils.notifyTaskEnd();
                        }
                    }
                }.start();
            }
        });
        dialog.setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only the first call wires the views; later calls return at once.
     */
    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;
        setOnClickListener(null);
        findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.title_bar_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        final FVPrefItem autoClearHistory = (FVPrefItem) findViewById(R.id.v_auto_clear_history);
        // The switch starts from the stored value, which defaults to false.
        autoClearHistory.setChecked(AppSettings2.getInstance().getBoolean("auto_clear_histroy", false));
        autoClearHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("auto_clear_histroy", isChecked);
            }
        });
        // A click flips the stored value and sets the switch to match. setChecked may also fire
        // the change listener, which stores the same value again.
        autoClearHistory.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("auto_clear_histroy", false);
                AppSettings2.getInstance().setBooleanPref("auto_clear_histroy", checked);
                autoClearHistory.setChecked(checked);
            }
        });
        findViewById(R.id.v_clear_history).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FooSettingClean.clearHistory(FooSettingClean.this);
            }
        });

        // Same pattern as the history switch, stored under auto_clear_cache.
        final FVPrefItem autoClearCache = (FVPrefItem) findViewById(R.id.v_auto_clear_cache);
        autoClearCache.setChecked(AppSettings2.getInstance().getBoolean("auto_clear_cache", false));
        autoClearCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("auto_clear_cache", isChecked);
            }
        });
        autoClearCache.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("auto_clear_cache", false);
                AppSettings2.getInstance().setBooleanPref("auto_clear_cache", checked);
                autoClearCache.setChecked(checked);
            }
        });
        // Opens the cache confirmation, which is not shown while cleaning is true.
        findViewById(R.id.v_clear_cache).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FooSettingClean.clearCache(FooSettingClean.this);
            }
        });
    }
}
