/*
 * Runs as a screen whose only job is to show one guide dialog about the white-list and lock
 * settings, and it finishes itself when that dialog is dismissed. VendorSettingsHelper decides
 * which guides apply: both give a combined page with two tappable items, one gives
 * WhiteListDialog2 or a LockGuideDialog, and neither gives a message whose detail button fetches a
 * help-page address from the server and opens it in WebPageActivity. The combined page's
 * white-list item leads to openBackgroundSettings, which either opens a vendor power screen or
 * shows WhiteListDialog2.
 */
package com.galnono.android.galnono.guide;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.Locale;

import app.accessibility.AccessServiceManager;
import app.overlay.LockGuideDialog;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.HttpUtils;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class WhiteListDialog extends GuideActivityBase {

    private FVPrefItem whiteListItem;
    private FVPrefItem lockItem;

    /**
     * Non-null while openSafeguardPage's request runs, so repeated taps on the detail button start
     * only one request.
     */
    private Thread urlThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are computed once and select which of the four dialog variants below is
        // built.
        final boolean showWhiteListGuide = VendorSettingsHelper.needsBackgroundGuide(this);
        final boolean showLockGuide = VendorSettingsHelper.needsAutoStartGuide(this);

        StandardDialog requestPermText;

        if (showLockGuide && showWhiteListGuide) { //需要显示锁定和白名单引导

            // The combined page puts both items in one view, each with a highlighted title and its
            // own click action.
            View guidePage = ThemeLayoutInflater.from(this).inflate(R.layout.white_list_content, null);
            whiteListItem = (FVPrefItem) guidePage.findViewById(R.id.v_white_list);
            lockItem = (FVPrefItem) guidePage.findViewById(R.id.v_lock);

            if (showWhiteListGuide || showLockGuide) {
                if (showWhiteListGuide) {
                    whiteListItem.setTitleTextColor(ResourceUtil.getColorFromResources(getResources(), R.color.text_pms_desc_hightlight));
                    whiteListItem.setVisibility(View.VISIBLE);
                    // The description is the settings path hint that VendorSettingsHelper
                    // provides.
                    whiteListItem.setDescText(VendorSettingsHelper.getSettingsPathHint());
                    whiteListItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openBackgroundSettings();
                        }
                    });
                } else {
                    whiteListItem.setVisibility(View.GONE);
                }

                lockItem.setTitleTextColor(ResourceUtil.getColorFromResources(getResources(), R.color.text_pms_desc_hightlight));
                lockItem.setTitleText(ResourceUtil.getFormattedString(R.string.permission_lock, ResourceUtil.getString(R.string.app_name)));
                lockItem.setDescText(ResourceUtil.getString(R.string.setting_notification_icon_desc));
                lockItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String title = ResourceUtil.getFormattedString(R.string.permission_lock, ResourceUtil.getString(R.string.app_name));
                        final String msg = ResourceUtil.getString(R.string.msg_set_howto) + "\n";

                        // The lock item opens a nested guide on top of the combined page; the
                        // combined page stays open underneath.
                        final LockGuideDialog lockGuideDialog = new LockGuideDialog(WhiteListDialog.this, title, msg, null);
                        lockGuideDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lockGuideDialog.dismiss();
                                // The recent-list broadcast is sent only when the service named
                                // GalnoNoService is alive and the lock permission is held;
                                // otherwise confirming just closes the guide.
                                if (LocalSocketService.isServerAlive("GalnoNoService")
                                        && AccessServiceManager.hasLockPermission(FooApp.context))
                                    WhiteListDialog.this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.OPEN_RECENT_LIST"));
                            }
                        });
                        lockGuideDialog.show();
                    }
                });
            }

            // The page is wrapped in a StandardDialog without a title bar; with outside taps and
            // back disabled, the complete button is the way out.
            requestPermText = new StandardDialog(this, null, guidePage, FooApp.uiCreator);
            requestPermText.setTitlebarContainerVisible(false);
            final StandardDialog dialogRef = requestPermText;
            requestPermText.setPositiveButton(R.string.title_complete, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogRef.dismiss();
                }
            });
            requestPermText.setEnableOutsideDismiss(false);
            requestPermText.setCancelable(false);
        } else if (showWhiteListGuide) {
            // Passes false here, while openBackgroundSettings passes true to the same constructor.
            requestPermText = new WhiteListDialog2(this, FooApp.uiCreator, false);
            requestPermText.setDefaultNegativeButton();
        } else if (showLockGuide) {
            final String title = ResourceUtil.getFormattedString(R.string.permission_lock, ResourceUtil.getString(R.string.app_name));
            final String msg = ResourceUtil.getString(R.string.permission_hint_white_list) + "\n\n"
                    + ResourceUtil.getString(R.string.msg_set_howto);

            final LockGuideDialog lockGuideDialog = new LockGuideDialog(this, title, msg, null);
            lockGuideDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same condition as on the combined page: no broadcast unless the service is
                    // alive and the lock permission is held.
                    if (LocalSocketService.isServerAlive("GalnoNoService")
                            && AccessServiceManager.hasLockPermission(FooApp.context))
                        WhiteListDialog.this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.OPEN_RECENT_LIST"));
                }
            });
            lockGuideDialog.setDefaultNegativeButton();

            // Outside taps and back are disabled, so this dialog closes only through its buttons.
            lockGuideDialog.setEnableOutsideDismiss(false);
            lockGuideDialog.setCancelable(false);

            requestPermText = lockGuideDialog;
        } else {
            final String title = ResourceUtil.getString(R.string.action_hint);
            final String msg = ResourceUtil.getString(R.string.permission_hint_white_list);
            // With neither guide needed, a plain message is shown whose detail button goes to the
            // server-provided help page.
            requestPermText = new MessageDialog(this, title, msg, FooApp.uiCreator);
            requestPermText.setDefaultNegativeButton();
            requestPermText.setPositiveButton(R.string.action_detail, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSafeguardPage();
                }
            });
            requestPermText.setEnableOutsideDismiss(false);
            requestPermText.setCancelable(false);
        }

        // Every variant ends the activity on dismiss, so the screen never stays open without its
        // dialog.
        requestPermText.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                WhiteListDialog.this.finish();
            }
        });

        requestPermText.show();
    }

    /**
     * On the vendor that the first check matches, two explicit settings screens are tried, the
     * second only if the first throws; if both throw nothing is shown. Every other device gets
     * WhiteListDialog2 instead.
     */
    private void openBackgroundSettings() {
        if (DeviceUtils.isVivo()) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
                startActivity(intent);
                return;
            } catch (Exception e) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity");
                    startActivity(intent);
                } catch (Exception e1) {

                }
            }

            // This return keeps that vendor from also reaching the dialog below, whether or not a
            // screen opened.
            return;
        }

        WhiteListDialog2 dlg = new WhiteListDialog2(this, FooApp.uiCreator, true);
        dlg.setDefaultNegativeButton();
        dlg.show();
    }

    /**
     * Offline, only a toast is shown; while a request is already running, a new tap does nothing.
     */
    private void openSafeguardPage() {
        if (NetworkUtil.isNetworkConnected(WhiteListDialog.this)) {
            if (urlThread != null)
                return;
            urlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BinaryBundle binaryBundle = new BinaryBundle();
                        AndroidUtils.fillDeviceInfo(binaryBundle);
                        binaryBundle.putString("action", "getsafeguardurl");
                        binaryBundle.putString("device", Build.DEVICE);
                        binaryBundle.putString("model", Build.MODEL);
                        binaryBundle.putString("manufacturer", Build.MANUFACTURER);
                        binaryBundle.putString("brand", Build.BRAND);
                        binaryBundle.putString("lang", Locale.getDefault().getLanguage());
                        // Same request as the bridge's startSafeguardPage: device details go up
                        // and the reply body is taken as the page address, with null meaning no
                        // page.
                        String url = HttpUtils.postForString(StoragePaths.checkUrl, binaryBundle.toBytes());
                        if (url != null) {
                            Intent intent = new Intent(WhiteListDialog.this, WebPageActivity.class);
                            intent.putExtra("title", ResourceUtil.getString(R.string.permission_hint_white_list));
                            intent.putExtra("url", url);
                            // The page opens in WebPageActivity with this url and a title, so its
                            // bridge is attached for that address's host.
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally so a failed request does not block the next tap.
                        urlThread = null;
                    }
                }
            });
            urlThread.start();
        } else
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
    }

}
