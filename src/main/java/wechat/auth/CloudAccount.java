package wechat.auth;

/**
 * The signed-in WeChat user, as returned by the sns/userinfo call and kept in the "foo_wx"
 * preferences (WxAuthManager).
 */
public class CloudAccount {
    public String nickname;
    public String sex;
    public String province;
    public String city;
    public String country;
    public String headImgUrl;
    public String privilege;
    public String unionId;
}
