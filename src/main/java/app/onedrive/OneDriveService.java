/*
 * Wraps Microsoft Graph and its OAuth sign-in for OneDrive accounts, on top of TokenStore's shared
 * accounts map and its load and save methods. Static helpers build item, children, copy,
 * upload-session and content URLs, either from drive and item ids or from a path under the
 * signed-in user's root. Sign-in runs in order: open getAuthUrl, pass the localhost redirect to
 * extractCode, then hand the code to fetchAccessToken, which stores the tokens under a generated
 * account name. getAccessToken later returns the cached token, or renews it with the refresh token
 * and saves the result.
 */
package app.onedrive;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.http.HttpClient;
import netdisk.TokenStore;
import app.util2.LogUtil;

import org.json.JSONObject;

public class OneDriveService extends TokenStore {
    private static OneDriveService _instance = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static OneDriveService getInstance() {
        if (_instance == null) {
            _instance = new OneDriveService();
        }
        return _instance;
    }

    public static String itemUrl(String driveId, String itemId) {
        return "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId;
    }

    public static String itemCopyUrl(String driveId, String itemId) {
        return itemUrl(driveId, itemId) + "/copy";
    }

    /**
     * With isDrive, itemId is appended right after /me/drive/, so "root" gives
     * .../me/drive/root/children. Otherwise the drive and item ids are used, and the URL ends with
     * a trailing slash.
     */
    public static String childrenUrl(String driveId, String itemId, boolean isDrive) {
        if(isDrive)
            return "https://graph.microsoft.com/v1.0/me/drive/" + itemId + "/children";
        return "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId + "/children/";
    }

    public static String sharedWithMeUrl() {
        return "https://graph.microsoft.com/v1.0/me/drive/sharedWithMe";
    }

    /**
     * With an item id the session targets that item. With null, perPath is inserted as given under
     * the user's root, so "/a.txt" gives .../root:/a.txt:/createUploadSession.
     */
    public static String uploadSessionUrl(String driveId, String itemId, String perPath) {
        if (itemId != null)
            return itemUrl(driveId, itemId) + "/createUploadSession";
        else
            return "https://graph.microsoft.com/v1.0/me/drive/root:" + perPath + ":/createUploadSession";
    }

    public static String contentUrl(String driveId, String itemId, String perPath) {
        if (itemId != null)
            return itemUrl(driveId, itemId) + "/content";
        else
            return "https://graph.microsoft.com/v1.0/me/drive/root:" + perPath + ":/content";
    }

    /**
     * Addresses a path relative to an item. With a drive id the URL has the form
     * items/{itemId}:/{perPath}:/content. Without one, the path is taken from the user's root and
     * a leading slash is added if missing, so "a.txt" becomes root:/a.txt:/content.
     */
    public static String contentUrlAt(String driveId, String itemId, String perPath) {
        if (driveId != null)
            return "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId + ":/" + perPath + ":/content";
        else {
            if (!perPath.startsWith("/"))
                perPath = "/" + perPath;
            return "https://graph.microsoft.com/v1.0/me/drive/root:" + perPath + ":/content";
        }
    }

    @Override
    public String extractCode(String redirectUrl) {
        // Only redirects to the localhost redirect_uri carry the code, and any other URL gives
        // null.
        if (redirectUrl.startsWith("http://localhost")) {
            String code = getUrlParam(redirectUrl, "code");
            return code;
        }
        return null;
    }

    @Override
    public String getFileName() {
        return "OneDrive.cfg";
    }

    @Override
    public String getAuthUrl() {
        Map<String, String> args = new HashMap<>();
        args.put("client_id", "YOUR_CLIENT_ID");
        args.put("scope", "Files.ReadWrite User.ReadBasic.All User.Read offline_access");
        args.put("response_type", "code");
        args.put("redirect_uri", "http://localhost");

        // The options built from args are appended to the authorize endpoint.
        String url = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize" + HttpClient.buildUrlWithOptions("", args, true);
        return url;
    }

    @Override
    public String fetchAccessToken(String code) {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("client_id", "YOUR_CLIENT_ID");
            data.put("client_secret", "YOUR_CLIENT_SECRET");
            data.put("scope", "Files.ReadWrite User.ReadBasic.All User.Read offline_access");
            data.put("code", code);
            data.put("redirect_uri", "http://localhost");
            data.put("grant_type", "authorization_code");

            Map<String, String> header = new HashMap<>();
            header.put("Content-type", "application/x-www-form-urlencoded");

            // Exchanges the authorization code for tokens, and a null reply ends the flow with
            // null.
            JSONObject json = HttpClient.postFormForJson("https://login.microsoftonline.com/common/oauth2/v2.0/token", header, data);
            if (json == null)
                return null;

            String accessToken = (String) json.get("access_token");
            String refreshToken = (String) json.get("refresh_token");
            int expireAt = json.getInt("expires_in");
            // expires_in is in seconds, so 3600 gives an expiry 3,600,000 ms after now.
            long expired = System.currentTimeMillis() + expireAt * 1000;

            if (accessToken == null) {
                LogUtil.logErrorForce("OneDriveInfo", "get null token");
                return null;
            }

            header = new HashMap<>();
            header.put("Authorization", "Bearer " + accessToken);
            // The new token is used at once to read the profile, whose displayName names the
            // account.
            json = HttpClient.getJson("https://graph.microsoft.com/v1.0/me", header);
            if(json == null)
                return null;

            String accountName = (String) json.get("displayName");
            // nextInt can be negative, so the remainder lies between -999 and 999. For example,
            // "Ann" with -42 becomes "Ann-42", and an empty name becomes "OneDrive" plus the
            // number.
            int randNum = new Random().nextInt();
            randNum = randNum % 1000;
            if (accountName == null || accountName.length()==0)
                accountName = "OneDrive";
            accountName += randNum;

            if (accountName != null) {
                synchronized (accounts) {
                    // Loading when the map is empty puts previously saved accounts in the map
                    // beside the new one before saveTokens runs.
                    if (accounts.size() == 0)
                        loadTokens();

                    TokenEntry entry = new TokenEntry(accessToken, refreshToken, expired);
                    accounts.put(accountName, entry);
                }
                saveTokens();
            }

            // The generated name is the key later passed to getAccessToken and removeAccount.
            return accountName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAccessToken(String accountName) {
        // The same lazy load as in fetchAccessToken, done before taking the lock.
        if (accounts.size() == 0) {
            loadTokens();
        }

        String refreshToken;
        synchronized (accounts) {
            TokenEntry entry = (TokenEntry) accounts.get(accountName);
            if (entry == null)
                return null;
            String accessToken = entry.accessToken;
            refreshToken = entry.refreshToken;

            // A token is reused only while more than 60 seconds remain: an expiry 90 s away
            // returns it, while one 30 s away leads to a refresh.
            if (accessToken != null && entry.expireTime - System.currentTimeMillis() > 60 * 1000) {
                return accessToken;
            }
        }

        // Without a refresh token the account cannot be renewed.
        if (refreshToken == null)
            return null;
        try {
            Map<String, String> data = new HashMap<>();
            data.put("client_id", "YOUR_CLIENT_ID");
            data.put("client_secret", "YOUR_CLIENT_SECRET");
            data.put("refresh_token", refreshToken);
            data.put("grant_type", "refresh_token");
            data.put("scope", "Files.ReadWrite User.ReadBasic.All User.Read offline_access");
            data.put("redirect_uri", "http://localhost");

            Map<String, String> header = new HashMap<>();
            header.put("Content-type", "application/x-www-form-urlencoded");
            JSONObject json = HttpClient.postFormForJson("https://login.microsoftonline.com/common/oauth2/v2.0/token", header, data);
            // A reply with an "error" field leaves the old entry in place and returns null. A null
            // reply ends in the catch block and also returns null.
            if (!json.has("error")) {
                String accessToken = (String) json.get("access_token");
                if (accessToken == null) {
                    LogUtil.logErrorForce("OneDriveInfo", "can't get the token");
                    return null;
                }

                accessToken = (String) json.get("access_token");
                int expireAt = json.getInt("expires_in");
                long expired = System.currentTimeMillis() + expireAt * 1000;

                // The entry keeps the refresh token it already had, and the reply's refresh_token
                // is not read.
                TokenEntry entry = new TokenEntry(accessToken, refreshToken, expired);
                accounts.put(accountName, entry);
                saveTokens();
                return accessToken;

            } else {
                LogUtil.logErrorForce("OneDriveInfo", "get token return error");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void removeAccount(String accountName) {
        // Only the map is changed here; this method does not call saveTokens.
        synchronized (accounts) {
            accounts.remove(accountName);
        }
    }


}
