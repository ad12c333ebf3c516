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

    public void onResult(int errCode, String errStr) {
    }

    public WxLogin() {
        restoreSession();
    }

    public static final WxLogin getInstance(){
        return InstanceHolder.instance;
    }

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
        String prev = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code";
        String reqStr = String.format(prev, WeChatShare.appId, secret, authCode);
        HttpUtils.getAsync(reqStr, new HttpUtils.Callback() {
            @Override
            public void onResponse(int httpCode, String data) {
                JSONObject obj ;
                try{
                    obj = new JSONObject(data);
                    token.accessToken = obj.getString("access_token");
                    token.expiresIn = obj.getInt("expires_in");
                    token.refreshToken = obj.getString("refresh_token");
                    token.openId = obj.getString("openid");
                    token.scope = obj.getString("scope");
                    if (obj.has("unionid"))
                        token.unionId = obj.getString("unionid");

                    token.lastRefreshTime = System.currentTimeMillis();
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
        IWXAPI wxapi = WXAPIFactory.createWXAPI(FooApp.context, WeChatShare.appId, true);
        return wxapi.isWXAppInstalled();
    }

    public boolean restoreSession() {
        token = WxAuthManager.getInstance().loadToken();
        userInfo = WxAuthManager.getInstance().loadUserInfo();
        return token != null && token.accessToken != null && userInfo != null && userInfo.nickname != null;
    }

    public void fetchUserInfo() {
        String prev = "https://api.weixin.qq.com/sns/userinfo?access_token=%1$s&openid=%2$s";
        String reqStr = String.format(prev, token.accessToken, token.openId);
        HttpUtils.getAsync(reqStr, new HttpUtils.Callback() {
            @Override
            public void onResponse(int code, String data) {
                JSONObject obj ;
                try{
                    AppSettings2.getInstance().setIntPref("account_type", 2);
                    obj = new JSONObject(data);
                    CloudAccount userinfo = new CloudAccount();
                    userinfo.nickname = obj.getString("nickname");
                    userinfo.sex = obj.getString("sex");
                    userinfo.province = obj.getString("province");
                    userinfo.city = obj.getString("city");
                    userinfo.country = obj.getString("country");
                    userinfo.headImgUrl = obj.getString("headimgurl");
                    userinfo.privilege = obj.getString("privilege");
                    if (obj.has("unionid"))
                        userinfo.unionId = obj.getString("unionid");
                    saveUserInfo(userinfo);

                    userInfo = userinfo;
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
        userInfo = null;
        String wxAppId = WeChatShare.appId;
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, wxAppId, true);
        if (!wxapi.isWXAppInstalled()){
            return;
        }

        wxapi.registerApp(wxAppId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        wxapi.sendReq(req);
    }

    public void logout() {
        userInfo = null;
        WxAuthManager.getInstance().clear();
    }
}
