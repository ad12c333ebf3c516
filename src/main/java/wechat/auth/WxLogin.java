/*
 * Drives an OAuth login in three stages. login() sends an authorization request to the installed
 * client app, requestAccessToken() exchanges the returned code for a token over HTTP, and
 * fetchUserInfo() then loads the profile. Each stage saves its result through WxAuthManager. The
 * shared instance restores any saved token and profile when it is created, and the public fields
 * token and userInfo carry state between the stages. Outcomes go to onResult with 0 for success, 1
 * for an unparsable response and 400 for a request error.
 */
package wechat.auth;

import android.content.Context;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import account.AccountHelper;

import app.util2.HttpUtils;
import app.util2.WeChatShare;

import org.json.JSONException;
import org.json.JSONObject;

public class WxLogin {
    public boolean authorizing = false;
    public String authCode = null;
    public WxToken token;
    public CloudAccount userInfo;

    /**
     * Receives every outcome of the request chain, and errStr is passed null by all calls shown;
     * the body is empty, so outcomes are observable only by overriding.
     */
    public void onResult(int errCode, String errStr) {
    }

    public WxLogin() {
        // Loading here makes token non-null from the start, because loadToken always returns an
        // object; requestAccessToken relies on that when it fills token's fields in place.
        restoreSession();
    }

    public static final WxLogin getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the held instance is created when getInstance first touches this class, and
     * class initialization runs only once.
     */
    private static abstract class InstanceHolder {
        private static final WxLogin instance = new WxLogin();
    }

    private void saveToken(WxToken token2) {
        WxAuthManager.getInstance().saveToken(token2);

    }

    private void saveUserInfo(CloudAccount userinfo) {
        WxAuthManager.getInstance().saveUserInfo(userinfo);
    }

    public String getAppId() {
        if (FooApp.debugEnabled)
            return "YOUR_WECHAT_APP_SECRET_DEBUG";
        else
            return "YOUR_WECHAT_APP_SECRET";
    }

    public void requestAccessToken(String code) {
        authCode = code;

        String appId = getAppId();
        final String secret = appId;
        // Positional placeholders 1, 2 and 3 take the app id, the secret and the stored code, in
        // that order.
        String prev = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code";
        String reqStr = String.format(prev, WeChatShare.appId, secret, authCode);
        HttpUtils.getAsync(reqStr, new HttpUtils.Callback() {
            @Override
            public void onResponse(int httpCode, String data) {
                JSONObject json ;
                try{
                    // Required fields are read with getString or getInt, which throw JSONException
                    // when a field is absent, for example on an error body; that routes to
                    // onResult(1). The HTTP status is not checked, and unionid is optional.
                    json = new JSONObject(data);
                    token.accessToken = json.getString("access_token");
                    token.expiresIn = json.getInt("expires_in");
                    token.refreshToken = json.getString("refresh_token");
                    token.openId = json.getString("openid");
                    token.scope = json.getString("scope");
                    if (json.has("unionid"))
                        token.unionId = json.getString("unionid");

                    // Records the local wall-clock time in milliseconds at which the token was
                    // received.
                    token.lastRefreshTime = System.currentTimeMillis();
                    // The token is saved before the profile request, so a failed profile fetch
                    // still leaves the token stored.
                    saveToken(token);
                    fetchUserInfo();
                } catch (JSONException e) {
                    onResult(1, null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg, Throwable th) {
                onResult(400, null);
            }
        });
    }

    public boolean isWeChatInstalled() {
        // Builds the API object from the application context rather than a caller-supplied one.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(FooApp.context, WeChatShare.appId, true);
        return wxapi.isWXAppInstalled();
    }

    public boolean restoreSession() {
        token = WxAuthManager.getInstance().loadToken();
        userInfo = WxAuthManager.getInstance().loadUserInfo();
        // loadToken and loadUserInfo never return null, so the session counts as restored only
        // when both an access token and a nickname were saved.
        return token != null && token.accessToken != null && userInfo != null && userInfo.nickname != null;
    }

    public void fetchUserInfo() {
        String prev = "https://api.weixin.qq.com/sns/userinfo?access_token=%1$s&openid=%2$s";
        String reqStr = String.format(prev, token.accessToken, token.openId);
        HttpUtils.getAsync(reqStr, new HttpUtils.Callback() {
            @Override
            public void onResponse(int code, String data) {
                JSONObject json ;
                try{
                    // account_type is written before parsing, so it is set even when the response
                    // then fails to parse.
                    AppSettings2.getInstance().setIntPref("account_type", 2);
                    json = new JSONObject(data);
                    CloudAccount userinfo = new CloudAccount();
                    userinfo.nickname = json.getString("nickname");
                    userinfo.sex = json.getString("sex");
                    userinfo.province = json.getString("province");
                    userinfo.city = json.getString("city");
                    userinfo.country = json.getString("country");
                    userinfo.headImgUrl = json.getString("headimgurl");
                    userinfo.privilege = json.getString("privilege");
                    if (json.has("unionid"))
                        userinfo.unionId = json.getString("unionid");
                    saveUserInfo(userinfo);

                    // The field is replaced only after a full parse and save, so on failure
                    // userInfo stays as it was, which is null after login().
                    userInfo = userinfo;
                    // When an account loads, widget item 900 is refreshed only from the nickname
                    // dialog's callback; otherwise it is refreshed at once.
                    AccountHelper.AccountInfo accountInfo = AccountHelper.loadAccount(true);
                    if (accountInfo != null) {
                        AccountHelper.showNicknameDialog(null, new DataCallback() {
                            @Override
                            public void onData(Object o, Object o2) {
                                FooApp.WebWidgetHelper.setItemData(900, null);
                                AccountHelper.checkAccountId(accountInfo, false, null);
                            }
                        });
                    } else {
                        FooApp.WebWidgetHelper.setItemData(900, null);
                    }

                    onResult(0, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onResult(1, null);
                }
            }

            @Override
            public void onError(int code, String msg, Throwable th) {
                onResult(400, null);
            }
        });
    }

    public void login(Context context) {
        // Cleared first so the in-memory profile stays empty until fetchUserInfo succeeds.
        userInfo = null;
        String wxAppId = WeChatShare.appId;
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, wxAppId, true);
        // Returns without calling onResult when the client app is not installed.
        if (!wxapi.isWXAppInstalled()){
            return;
        }

        wxapi.registerApp(wxAppId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The flow goes on only when requestAccessToken is later called with the authorization
        // code that comes back.
        wxapi.sendReq(req);
    }

    public void logout() {
        userInfo = null;
        // Only userInfo is cleared in memory; token keeps its loaded values while the stored group
        // is wiped.
        WxAuthManager.getInstance().clear();
    }
}
