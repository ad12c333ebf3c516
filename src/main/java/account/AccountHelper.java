/*
 * Keeps the signed-in account, which is either a Google account name stored in settings (type 1)
 * or a WxLogin user identified by its union id (type 2), and runs the login, nickname and logout
 * dialogs. loadAccount rebuilds an AccountInfo from AppSettings2 and WxLogin and stores it in the
 * static cached field, which every reader goes through. showLoginDialog leads to either
 * pickGoogleAccount or the WxLogin flow. A picked Google account is written to settings, reloaded
 * and shown in the nickname dialog. After that, checkAccountId asks the server for a numeric id
 * and saves it under a key built from the account.
 */
package account;

import app.util2.AndroidVersion;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.AuthTransparentActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;

import app.model.TaskContext;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import java.util.ArrayList;
import java.util.List;

import wechat.auth.CloudAccount;
import wechat.auth.WxLogin;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class AccountHelper {
    /**
     * Stored result of loadAccount, shared by all the static methods. It is cleared only by logout
     * and replaced whenever loadAccount builds a new account. Callers get this same instance, so
     * changes to its nickname or accountId are seen by later readers without a reload.
     */
    static AccountInfo cached;

    /**
     * account holds the Google account name for type 1 or the union id for type 2. accountId is 0
     * until an id has been stored for that account.
     */
    public static class AccountInfo {
        public String account;
        public String nickname;
        public int type;
        public int accountId;
    }

    /**
     * Re-posts itself to the main handler when called off the main thread, because Android dialogs
     * must be built there. The early return stops the off-thread call from building a second
     * dialog.
     */
    public static void showNicknameDialog(final TaskContext task, final DataCallback pickCallback) {
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNicknameDialog(task, pickCallback);
                }
            });
            return;
        }
        // Uses the stored account, and the dialog is prefilled with its current nickname.
        final AccountInfo acc = loadAccount(false);
        final EditTextDialog dialog = new EditTextDialog(FooApp.context,
                ResourceUtil.getString(StringResources.account) + StoragePaths.separator +
                        ResourceUtil.getString(StringResources.name), acc.nickname, task);
        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = dialog.getText();
                if (nickname != null) {
                    nickname = nickname.trim();
                }
                // An empty or blank entry shows a toast and leaves the dialog open, because the
                // handler returns before dismiss.
                if (AndroidUtils.isEmpty(nickname)) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }
                // A nickname containing a reserved word, checked case-insensitively, is refused
                // with the auth-failed toast unless the account is one of two hard-coded ones. The
                // dialog stays open.
                if (nickname.toLowerCase().contains("galnono") && !acc.account.equals("team.data@mail.example") && !acc.account.equals("dev.one@mail.example")) {
                    ToastUtils.show(StringResources.netdisk_auth_failed, Toast.LENGTH_LONG);
                    return;
                }
                // The nickname is written to the cached instance as well as to settings, so
                // getNickname sees it at once. The pref key is the same for every account, and
                // loadAccount reads it for both account types.
                acc.nickname = nickname;
                AppSettings2.getInstance().setStringPref("fv_acccount_nickname", acc.nickname);
                dialog.dismiss();
            }
        });
        dialog.setEnableOutsideDismiss(false);
        if (pickCallback != null) {
            // pickCallback runs when the dialog is dismissed, with null data and extra.
            // pickGoogleAccount relies on it to refresh the widget item and fetch the account id.
            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    pickCallback.onData(null, null);
                }
            });
        }
        dialog.show();
    }

    /**
     * Falls back to the raw account string when no nickname is set. Returns null when no account
     * is signed in.
     */
    public static String getNickname() {
        AccountInfo info = loadAccount(false);
        if (info == null)
            return null;
        if (AndroidUtils.isEmpty(info.nickname)) {
            return info.account;
        } else {
            return info.nickname;
        }
    }

    /**
     * For a Google account this is the account name. For a WxLogin account it is the live WxLogin
     * user's nickname, not the stored union id. Returns null when WxLogin has no user or the type
     * is unknown.
     */
    public static String getAccountName() {
        AccountInfo info = loadAccount(false);
        if (info == null) {
            return null;
        }
        if (info.type == 1) {
            return info.account;
        } else if (info.type == 2) {
            CloudAccount cloudAccount = WxLogin.getInstance().userInfo;
            if (cloudAccount != null)
                return cloudAccount.nickname;
        }
        return null;
    }

    /**
     * Reports through callback.onData(null, id). The value is 0 for a null info, a failing server
     * status, missing JSON or an exception, and -1 when no server result came back; otherwise it
     * is the server's id. Unless refresh is set, a stored positive id is returned at once on the
     * caller's thread. The network path calls back on a new background thread.
     */
    public static void checkAccountId(final AccountInfo info, boolean refresh, final DataCallback callback) {
        if (info == null) {
            if (callback != null)
                callback.onData(null, 0);
            return;
        }
        if (info.accountId > 0 && !refresh) {
            if (callback != null)
                callback.onData(null, info.accountId);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    String url = StoragePaths.checkUrl;
                    // The request carries the account, its type, the nickname when set and a
                    // device hash. BinaryBundle serializes it and it is posted to
                    // StoragePaths.checkUrl.
                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "checkAccount");
                    bundle.putString("account", info.account);
                    bundle.putInt("type", info.type);
                    if (!AndroidUtils.isEmpty(info.nickname)) {
                        bundle.putString("display", info.nickname);
                    }
                    bundle.putString("d2", AndroidUtils.getDeviceHash());

                    byte[] content = bundle.toBytes();
                    HttpUtils.ServerResult serverResult = HttpUtils.postGetJson(url, content);
                    if (serverResult == null) {
                        if (callback != null)
                            callback.onData(null, -1);
                        return;
                    }
                    if (serverResult.status != 0 || serverResult.json == null) {
                        LogUtil.logError("EEE", "server return failed:" + serverResult.status);
                        if (callback != null)
                            callback.onData(null, 0);
                        return;
                    }

                    int id = TypedMap.getIntFrom(serverResult.json, "id", 0);
                    // Only a positive id that differs from the known one is saved, both to info
                    // and to the pref key built from the account's hash code, which loadAccount
                    // reads back. Example: known 0 and server 42, so both are updated. With server
                    // 0 nothing is saved, but 0 is still reported.
                    if (id > 0 && id != info.accountId) {
                        info.accountId = id;
                        AppSettings2.getInstance().setIntPref("icon_move_up_count_" + info.account.hashCode(), id);
                    }
                    if (callback != null)
                        callback.onData(null, id);
                } catch (Exception e) {
                    LogUtil.logErrorThrowable("EEE", "getFVAccountId exception", e);
                    if (callback != null)
                        callback.onData(null, 0);
                }
            }
        }.start();
    }

    /**
     * Returns the cached AccountInfo unless refresh is set; otherwise it rebuilds one from the
     * account_type pref. The result is null when the type is neither 1 nor 2, when type 1 has no
     * stored account name, or when type 2 has no WxLogin user with a union id.
     */
    public static AccountInfo loadAccount(boolean refresh) {
        if (cached != null && !refresh)
            return cached;
        AccountInfo res = new AccountInfo();
        res.type = AppSettings2.getInstance().getIntPref("account_type", 0);
        if (res.type == 1) {
            res.account = AppSettings2.getInstance().getStringPref("auth_account", null);
            if (!AndroidUtils.isEmpty(res.account)) {
                res.accountId = AppSettings2.getInstance().getIntPref("icon_move_up_count_" + res.account.hashCode(), 0);
                // cached is assigned before the nickname is filled in. The same object is
                // returned, so callers still receive it complete.
                cached = res;
                res.nickname = AppSettings2.getInstance().getStringPref("fv_acccount_nickname", null);
                // With no saved nickname, the account name stands in, minus a trailing Gmail
                // domain suffix, which is 10 characters. Two specific local parts are replaced by
                // a fixed display name.
                if (AndroidUtils.isEmpty(res.nickname)) {
                    res.nickname = res.account;
                    if (res.nickname.endsWith("@gmail.com")) {
                        res.nickname = res.nickname.substring(0, res.nickname.length() - 10);
                    }
                    if (res.nickname.equals("team.data") || res.nickname.equals("dev.one")) {
                        res.nickname = "galnoNo";
                    }
                }
                return cached;
            }
        } else if (res.type == 2) {
            CloudAccount cloudAccount = WxLogin.getInstance().userInfo;
            if (cloudAccount != null && !AndroidUtils.isEmpty(cloudAccount.unionId)) {
                res.account = cloudAccount.unionId;
                // The id key uses the union id's hash code, which matches the key that
                // checkAccountId writes.
                res.accountId = AppSettings2.getInstance().getIntPref("icon_move_up_count_" + res.account.hashCode(), 0);
                res.nickname = AppSettings2.getInstance().getStringPref("fv_acccount_nickname", null);
                if (AndroidUtils.isEmpty(res.nickname)) {
                    res.nickname = cloudAccount.nickname;
                }
                cached = res;
                return res;
            }
        }
        return null;
    }

    public static void logout() {
        // The account is loaded before anything is cleared. The id key comes from the account
        // string, which cannot be rebuilt once the stored account and cached are gone.
        AccountInfo accountInfo = loadAccount(false);
        // The type is re-read from settings instead of being taken from the loaded info, so stored
        // credentials are cleared even when loadAccount returned null.
        int accountType = AppSettings2.getInstance().getIntPref("account_type", 0);
        if (accountType == 1) {
            AppSettings2.getInstance().removeKey("auth_account");
        } else if (accountType == 2) {
            WxLogin.getInstance().logout();
        }
        AppSettings2.getInstance().removeKey("account_type");
        cached = null;
        if (accountInfo != null) {
            AppSettings2.getInstance().removeKey("icon_move_up_count_" + accountInfo.account.hashCode());
        }
    }

    /**
     * On Android O and later the choice goes to AuthTransparentActivity, and the method returns
     * without calling callback. Older versions need GET_ACCOUNTS first. When checkPermission is
     * set and the permission is missing, it is requested, and GoogleLoginCallback calls back here
     * with checkPermission false so there is no second request. With no Google accounts on the
     * device, no dialog appears and callback is not invoked.
     */
    static void pickGoogleAccount(final TaskContext task, boolean checkPermission, final DataCallback callback) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(FooApp.context, AuthTransparentActivity.class);
            intent.putExtra("req", 10001);
            intent.putExtra("restore_ui", true);
            AndroidUtils.startActivitySafe(FooApp.context, intent);

            FooApp.WebWidgetHelper.setAnimated(true, true);
            return;
        }

        if (checkPermission && !PermissionManager.getInstance().hasPermission(FooApp.context, "android.permission.GET_ACCOUNTS")) {
            PermissionManager.getInstance().requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, new GoogleLoginCallback(task, callback), FooApp.context, task, null);
            return;
        }

        AccountManager am = AccountManager.get(FooApp.context);
        final Account[] accounts = am.getAccountsByType("com.google");

        if (accounts.length > 0) {
            final ChoiceDialog cd = new ChoiceDialog(FooApp.context, task);
            cd.setTitle(ResourceUtil.getString(StringResources.google_account_login));
            final List<String> names = new ArrayList<>();
            for (Account ai : accounts) {
                names.add(ai.name);
            }
            // Picking a row saves it as a type 1 account and reloads with refresh so the cache
            // matches, then opens the nickname dialog. The widget refresh and id lookup run only
            // after that dialog closes, but callback fires right after the pick, before any
            // nickname is confirmed.
            cd.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cd.dismiss();

                    AppSettings2.getInstance().setIntPref("account_type", 1);
                    AppSettings2.getInstance().setStringPref("auth_account", names.get(which));
                    AccountInfo info = loadAccount(true);
                    if (info != null) {
                        showNicknameDialog(null, new DataCallback() {
                            @Override
                            public void onData(Object data, Object extra) {
                                FooApp.WebWidgetHelper.setItemData(900, null);
                                AccountHelper.checkAccountId(info, false, null);
                            }
                        });
                    } else {
                        FooApp.WebWidgetHelper.setItemData(900, null);
                    }
                    if (callback != null)
                        callback.onData(null, null);
                }
            });
            cd.setShowRadio(false);
            cd.show();
        }
    }

    /**
     * Row order decides the action: with WxLogin offered it is row 0 and Google is row 1;
     * otherwise Google is the only row. subTitles and icons are built parallel to names only when
     * an account is signed in. The active account's row gets its name and a close icon that logs
     * out, and other rows get an empty subtitle and icon 0. Example: WxLogin offered and Google
     * signed in gives subtitles ["", name] and icons [0, close].
     */
    public static void showLoginDialog(final TaskContext task, final DataCallback callback) {
        boolean wechat = false;
        // WxLogin is offered only when the AndroidUtils device check passes and
        // WxLogin.isWeChatInstalled returns true.
        if (!AndroidUtils.isTranssionDevice()) {
            wechat = WxLogin.getInstance().isWeChatInstalled();
        }
        final ChoiceDialog cdlg = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_login), task);
        ArrayList<String> names = new ArrayList<>();
        if (wechat) {
            names.add(ResourceUtil.getString(StringResources.wechat));
        }
        names.add(ResourceUtil.getString(StringResources.google_account_login));
        ArrayList<String> subTitles = null;
        ArrayList<Integer> icons = null;
        String account = getAccountName();
        if (!TextUtils.isEmpty(account)) {
            subTitles = new ArrayList<>();
            icons = new ArrayList<>();
            int type = AppSettings2.getInstance().getIntPref("account_type", 0);
            if (type == 1) {
                if (wechat) {
                    subTitles.add("");
                    icons.add(0);
                }
                subTitles.add(account);
                icons.add(R.drawable.toolbar_close);
            } else if (type == 2) {
                if (wechat) {
                    subTitles.add(account);
                    icons.add(R.drawable.toolbar_close);
                }
                subTitles.add("");
                icons.add(0);
            }
        }
        final boolean hasWechat = wechat;
        cdlg.setItemsWithIcons(0, names, subTitles, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cdlg.dismiss();
                if (hasWechat && which == 0) {
                    WxLogin.getInstance().login(FooApp.context);
                    WxLogin.getInstance().authorizing = true;
                    FooApp.WebWidgetHelper.setAnimated(true, true);
                } else {
                    pickGoogleAccount(task, true, callback);
                }
            }
        });
        // Any right-icon tap logs out the active account, since logout does not depend on which
        // row was tapped.
        cdlg.setRightIcons(icons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cdlg.dismiss();
                AccountHelper.logout();
                FooApp.WebWidgetHelper.setItemData(900, null);
            }
        }, null, null);
        cdlg.setShowRadio(false);
        cdlg.show();
    }
}
