/*
 * Lazily created singleton that stores an OAuth token and a user profile as separate fields in the
 * "foo_wx" preference group from AppSettings2. It reads them back into fresh objects and wipes the
 * group on clear. Token and profile share one group, so each save writes only its own keys, and a
 * single clear removes both.
 */
package wechat.auth;

import com.galnono.android.AppSettings2;

import preference.Preference;

public class WxAuthManager {
    private static WxAuthManager instance = null;
    private Preference prefs = null;

    private WxAuthManager() {
        initPrefs();
    }

    public static WxAuthManager getInstance() {
        if (instance == null)
            instance = new WxAuthManager();
        return instance;
    }

    public void clear() {
        // Clears the whole group, removing the token fields and the profile fields together.
        prefs.clear("foo_wx");
    }

    public WxToken loadToken()
    {
        // Always returns a token object, even when nothing was saved: missing strings come back
        // null and numbers come back 0. An unsaved store is therefore shown by a null accessToken,
        // not by a null result.
        WxToken token = new WxToken();
        token.accessToken = prefs.readString("foo_wx", "access_token", null);
        token.expiresIn = prefs.readInt("foo_wx", "expires_in", 0);
        token.refreshToken = prefs.readString("foo_wx", "refresh_token", null);
        token.openId = prefs.readString("foo_wx", "openid", null);
        token.scope = prefs.readString("foo_wx", "scope", null);
        token.unionId = prefs.readString("foo_wx", "unionid", null);
        token.lastRefreshTime = prefs.readLong("foo_wx", "last_refresh_time", 0);
        return token;
    }

    public CloudAccount loadUserInfo() {
        // Same pattern as loadToken: absent fields read as null, and the returned object itself is
        // never null.
        CloudAccount userinfo = new CloudAccount();
        userinfo.nickname = prefs.readString("foo_wx", "nickname", null);
        userinfo.sex = prefs.readString("foo_wx", "sex", null);
        userinfo.province = prefs.readString("foo_wx", "province", null);
        userinfo.city = prefs.readString("foo_wx", "city", null);
        userinfo.country = prefs.readString("foo_wx", "country", null);
        userinfo.headImgUrl = prefs.readString("foo_wx", "headimgurl", null);
        userinfo.privilege = prefs.readString("foo_wx", "privilege", null);
        // The profile's union id uses its own key so it does not overwrite the token's unionid
        // entry.
        userinfo.unionId = prefs.readString("foo_wx", "userinfo_unionid", null);
        return userinfo;
    }

    public void saveToken(WxToken token)
    {
        // Each field is written separately, and null strings are passed to the store as they are.
        prefs.writeString("foo_wx", "access_token", token.accessToken);
        prefs.writeInt("foo_wx", "expires_in", token.expiresIn);
        prefs.writeString("foo_wx", "openid", token.openId);
        prefs.writeString("foo_wx", "refresh_token", token.refreshToken);
        prefs.writeString("foo_wx", "scope", token.scope);
        prefs.writeString("foo_wx", "unionid", token.unionId);
        prefs.writeLong("foo_wx", "last_refresh_time", token.lastRefreshTime);
    }

    public void saveUserInfo(CloudAccount userinfo) {
        prefs.writeString("foo_wx", "nickname", userinfo.nickname);
        prefs.writeString("foo_wx", "sex", userinfo.sex);
        prefs.writeString("foo_wx", "province", userinfo.province);
        prefs.writeString("foo_wx", "city", userinfo.city);
        prefs.writeString("foo_wx", "country", userinfo.country);
        prefs.writeString("foo_wx", "headimgurl", userinfo.headImgUrl);
        prefs.writeString("foo_wx", "privilege", userinfo.privilege);
        prefs.writeString("foo_wx", "userinfo_unionid", userinfo.unionId);
    }

    private void initPrefs() {
        // The store reference is fetched once, from the constructor, and reused by every read and
        // write.
        prefs = AppSettings2.getInstance().getPrefs();
    }
}
