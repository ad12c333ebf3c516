package com.galnono.android;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;

import account.AccountHelper;
import callback.DataCallback;
import app.util2.AndroidUtils;
import com.galnono.android.fooclasses.BaseActivity;

/**
 * Transparent activity that opens one system screen chosen by the "req" extra and finishes when
 * its result arrives.
 */
public class AuthTransparentActivity extends BaseActivity {
    /**
     * Listeners keyed by request code; each runs at most once because it is removed when its
     * result arrives.
     */
    private static SparseArray pendingResults = new SparseArray();

    /**
     * A later registration for the same code replaces the earlier listener.
     */
    public static void registerResultCallback(int reqType, ShadowActivity.ActivityResultListener resultListener) {
        synchronized (pendingResults) {
            pendingResults.put(reqType, resultListener);
        }
    }

    private String accountName;

    private void chooseAccount() {
        Intent accountPicker;
        // Limits the picker to Google accounts and always prompts, even when only one account
        // exists.
        accountPicker = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(accountPicker, 10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registered listeners run first, for every request code, before the handling below.
        synchronized (pendingResults) {
            ShadowActivity.ActivityResultListener listener = (ShadowActivity.ActivityResultListener) pendingResults.get(requestCode);
            pendingResults.remove(requestCode);
            if (listener != null) {
                listener.onResult(requestCode, resultCode, data);
            }
        }

        if (requestCode == 20001) {
            if (getIntent().getBooleanExtra("restore_ui", false)) {
                FooApp.WebWidgetHelper.setWindowFlags(false, true);
            }
            finish();
            return;
        } else if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                AppSettings2.getInstance().setIntPref("account_type", 1);
                AppSettings2.getInstance().setStringPref("auth_account", accountName);

                AccountHelper.AccountInfo accountInfo = AccountHelper.loadAccount(true);
                if (accountInfo != null) {
                    // With a loaded account, message 900 is sent only after the nickname dialog
                    // reports back; otherwise it is sent at once.
                    AccountHelper.showNicknameDialog(null, new DataCallback() {
                        @Override
                        public void onData(Object data1, Object data2) {
                            FooApp.WebWidgetHelper.setItemData(900, null);
                            AccountHelper.checkAccountId(accountInfo, false, null);
                        }
                    });
                } else {
                    FooApp.WebWidgetHelper.setItemData(900, null);
                }
            }
            // The main UI is shown with true only here, after the account picker; every other path passes
            // false.
            if (getIntent().getBooleanExtra("restore_ui", false)) {
                FooApp.WebWidgetHelper.setWindowFlags(true, true);
            }
            finish();
            return;
        } else if (requestCode == 10002) {
            // A successful 10002 leaves the activity open.
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
        } else if (requestCode == 30001) {
            // Any result other than RESULT_CANCELED keeps the activity open.
            if (resultCode == RESULT_CANCELED) {
                if (getIntent().getBooleanExtra("restore_ui", false)) {
                    FooApp.WebWidgetHelper.setWindowFlags(false, true);
                }
                finish();
                return;
            }
        } else if (requestCode == 30002) {
            if (resultCode == RESULT_CANCELED) {
                if (getIntent().getBooleanExtra("restore_ui", false)) {
                    FooApp.WebWidgetHelper.setWindowFlags(false, true);
                }
                finish();
                return;
            }
        } else if (requestCode == 30003) {
            if (getIntent().getBooleanExtra("restore_ui", false)) {
                FooApp.WebWidgetHelper.setWindowFlags(false, true);
            }
            finish();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle onSavedInstance) {
        super.onCreate(onSavedInstance);
        AndroidUtils.notifyTaskStart();
        if (onSavedInstance != null) {
            return;
        }
        // The req value doubles as the request code, so onActivityResult sees the same number.
        int ft = getIntent().getIntExtra("req", 0);
        try {
            if (ft == 20001) {
                Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                intent.putExtra("android.app.extra.DEVICE_ADMIN", new ComponentName(this, FooDeviceAdminReceiver.class));
                startActivityForResult(intent, 20001);
            } else if (ft == 30001) {
                Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(myIntent, 30001);
                return;
            } else if (ft == 30002) {
                Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                myIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, 30002);
                return;
            } else if (ft == 10001) {
                chooseAccount();
            } else if (ft == 30003) {
                Intent myIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivityForResult(myIntent, 30003);
                return;
            }
        } catch (Exception e) {
            // If a screen cannot start, the result path runs with resultCode 0 and null data,
            // which finishes the activity for every type above.
            onActivityResult(ft, 0, null);
        }
    }

    @Override
    protected void onDestroy() {
        // notifyTaskEnd is delayed one second after destruction and pairs with notifyTaskStart in
        // onCreate.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.notifyTaskEnd();
            }
        }, 1000);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
