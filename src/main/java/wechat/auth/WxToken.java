/*
 * Plain holder for the OAuth token fields that WxAuthManager stores and WxLogin fills.
 */
package wechat.auth;

public class WxToken {
    public String accessToken;
    public int expiresIn;
    public String refreshToken;
    public String openId;
    public String scope;
    public String unionId;
    public long lastRefreshTime;
}
