package app.gdrive;

import java.util.HashMap;
import java.util.Map;

import app.http.HttpClient;
import app.util2.LogUtil;
import netdisk.TokenStore;

import org.json.JSONObject;

/**
 * OAuth accounts of the Google Drive disk: the sign-in page, code exchange and token refresh.
 * Accounts are named by their e-mail address.
 */
public class GDriveAuth extends TokenStore {
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String SCOPE = "https://www.googleapis.com/auth/drive email";
    private static GDriveAuth instance = null;

    public static synchronized GDriveAuth getInstance() {
        if (instance == null)
            instance = new GDriveAuth();
        return instance;
    }

    @Override
    public String getAuthUrl() {
        Map<String, String> args = new HashMap<>();
        args.put("client_id", "YOUR_CLIENT_ID");
        args.put("scope", SCOPE);
        args.put("response_type", "code");
        args.put("access_type", "offline");
        args.put("prompt", "consent");
        args.put("redirect_uri", "http://localhost");
        return HttpClient.buildUrlWithOptions("https://accounts.google.com/o/oauth2/v2/auth", args, true);
    }

    @Override
    public String extractCode(String redirectUrl) {
        return redirectUrl.startsWith("http://localhost") ? getUrlParam(redirectUrl, "code") : null;
    }

    @Override
    public String getFileName() {
        return "GoogleDrive.cfg";
    }

    private static Map<String, String> formHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/x-www-form-urlencoded");
        return header;
    }

    /** Exchanges the code, stores the tokens under the account's e-mail and returns that name. */
    @Override
    public String fetchAccessToken(String code) {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("client_id", "YOUR_CLIENT_ID");
            data.put("client_secret", "YOUR_CLIENT_SECRET");
            data.put("code", code);
            data.put("redirect_uri", "http://localhost");
            data.put("grant_type", "authorization_code");
            JSONObject json = HttpClient.postFormForJson(TOKEN_URL, formHeader(), data);
            if (json == null || !json.has("access_token")) {
                LogUtil.logErrorForce("GDriveAuth", "get null token");
                return null;
            }
            String accessToken = json.getString("access_token");
            String refreshToken = json.optString("refresh_token", null);
            long expired = System.currentTimeMillis() + json.getInt("expires_in") * 1000L;

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + accessToken);
            json = HttpClient.getJson("https://www.googleapis.com/oauth2/v2/userinfo", header);
            if (json == null || !json.has("email"))
                return null;
            String accountName = json.getString("email");
            synchronized (accounts) {
                if (accounts.size() == 0)
                    loadTokens();
                accounts.put(accountName, newEntry(accessToken, refreshToken, expired));
            }
            saveTokens();
            return accountName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A token valid for more than another minute, else a refreshed one; null when the account is
     * unknown or cannot be refreshed.
     */
    public String refreshAccessToken(String accountName) {
        String refreshToken;
        synchronized (accounts) {
            if (accounts.size() == 0)
                loadTokens();
            TokenEntry entry = (TokenEntry) accounts.get(accountName);
            if (entry == null)
                return null;
            if (entry.accessToken != null && entry.expireTime - System.currentTimeMillis() > 60 * 1000)
                return entry.accessToken;
            refreshToken = entry.refreshToken;
        }
        if (refreshToken == null)
            return null;
        try {
            Map<String, String> data = new HashMap<>();
            data.put("client_id", "YOUR_CLIENT_ID");
            data.put("client_secret", "YOUR_CLIENT_SECRET");
            data.put("refresh_token", refreshToken);
            data.put("grant_type", "refresh_token");
            JSONObject json = HttpClient.postFormForJson(TOKEN_URL, formHeader(), data);
            if (json == null || !json.has("access_token")) {
                LogUtil.logErrorForce("GDriveAuth", "can't refresh the token");
                return null;
            }
            String accessToken = json.getString("access_token");
            long expired = System.currentTimeMillis() + json.getInt("expires_in") * 1000L;
            synchronized (accounts) {
                accounts.put(accountName, newEntry(accessToken, refreshToken, expired));
            }
            saveTokens();
            return accessToken;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Forgets the cached access token, so the next refreshAccessToken asks the server again. */
    public void removeAccount(String accountName) {
        synchronized (accounts) {
            TokenEntry entry = (TokenEntry) accounts.get(accountName);
            if (entry != null)
                entry.expireTime = 0;
        }
    }
}
