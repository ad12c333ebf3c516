/*
 * Shared base for per-provider OAuth token stores. Subclasses supply the auth URL, code
 * extraction, token exchange and file name, and forType maps a drive-type string to the provider
 * instance. The base keeps an accounts map from user name to TokenEntry and persists it as an
 * encoded JSON array in a file under tokenDir. loadTokens replaces the map with the file's
 * contents, and saveTokens rewrites the file from the map.
 */
package netdisk;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.gdrive.GDriveAuth;
import app.netdisk2.BaiduHelper;
import app.onedrive.OneDriveService;
import app.util2.ArrayUtils;
import app.util2.DesCipher;
import app.util2.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TokenStore {
    /**
     * Defaults to a folder under external storage. The static block switches to the app's internal
     * files directory and keeps the default if the context lookup throws.
     */
    private static String tokenDir = StoragePaths.externalFilesDir + "/netconfig";
    private static String userKey = "user";
    private static String accessTokenKey = "accessToken";
    private static String refreshTokenKey = "refreshToken";
    private static String expireTimeKey = "expireTime";

    static {
        try {
            tokenDir = FooApp.context.getFilesDir().getAbsolutePath();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static class TokenEntry {
        public String accessToken;
        public String refreshToken;
        public long expireTime;

        public TokenEntry(String accessToken, String refreshToken, long expireTime) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expireTime = expireTime;
        }
    }

    protected HashMap accounts = new HashMap();


    public abstract String getAuthUrl();

    public abstract String fetchAccessToken(String code);

    public abstract String extractCode(String url);

    public abstract String getFileName();

    /**
     * Only "googleDrive", "oneDrive" and "baidu" are recognised; null or any other string returns
     * null, which OAuthDialog.show reports as a failure.
     */
    public static TokenStore forType(String type) {
        if (type == null) return null;
        if (type.equals("googleDrive")) {
            return GDriveAuth.getInstance();
        } else if (type.equals("oneDrive")) {
            return OneDriveService.getInstance();
        } else if (type.equals("baidu")) {
            return BaiduHelper.getInfo();
        }
        return null;
    }

    protected TokenEntry newEntry(String accessToken, String refreshToken, long exireTime) {
        return new TokenEntry(accessToken, refreshToken, exireTime);
    }

    /**
     * Reads one parameter from the query, or from the fragment when splitting on "?" does not give
     * exactly two parts. For "cb?code=abc&state=1" and "code" it returns "abc". Pairs without
     * exactly one "=" are passed over, values are not URL-decoded, and a missing parameter gives
     * null.
     */
    protected String getUrlParam(String url, String param) {
        String[] strs = url.split("\\?");
        if(strs.length != 2) strs = url.split("#");
        if (strs.length == 2) {
            String queryStr = strs[1];
            if (queryStr != null) {
                String[] params = queryStr.split("&");
                for (int i = 0; i < params.length; i++) {
                    String[] nameVlaue = params[i].split("=");
                    if (nameVlaue.length == 2 && nameVlaue[0].equals(param)) return nameVlaue[1];
                }
            }
        }
        return null;
    }


    /**
     * An entry is kept only if it has both a user and an access token; a missing refresh token
     * becomes null and a missing expiry becomes 0. A missing file yields an empty map and true.
     * Any read or parse error leaves the current map in place and returns false.
     */
    protected boolean loadTokens() {
        HashMap newAccounts = new HashMap();
        try {
            String fileName = getFileName();
            File file = new File(tokenDir + "/" + fileName);
            if (file.exists()) {
                String json = ArrayUtils.decodeBytes(FileUtils.readFileText(file), DesCipher.tag);
                JSONArray jsonArray = new JSONArray(json);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = (JSONObject) jsonArray.get(i);
                    if (o.has(userKey) && o.has(accessTokenKey)) {
                        newAccounts.put(o.getString(userKey), newEntry(o.getString(accessTokenKey),
                                o.has(refreshTokenKey) ? o.getString(refreshTokenKey) : null,
                                o.has(expireTimeKey) ? o.getLong(expireTimeKey) : 0L));
                    }

                }
            }
            // The new map is swapped in under the old map's lock, so it cannot replace the map
            // while saveTokens is serialising it.
            synchronized (accounts) {
                accounts = newAccounts;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean saveTokens() {
        synchronized (accounts) {
            File f = new File(tokenDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            String fileName = getFileName();
            File ff = new File(tokenDir + "/" + fileName);
            // The old file is deleted before the new content is written, so a failed write leaves
            // no token file at all.
            ff.delete();

            try {

                JSONArray jsArray = new JSONArray();
                Iterator it = accounts.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, TokenEntry> entry = (Map.Entry) it.next();
                    String user = entry.getKey();
                    TokenEntry token = entry.getValue();

                    JSONObject ob = new JSONObject();
                    ob.put(userKey, user);
                    // Null tokens and a zero expiry are left out, which matches the defaults
                    // loadTokens applies when reading them back.
                    if (token.accessToken != null)
                        ob.put(accessTokenKey, token.accessToken);
                    if (token.refreshToken != null)
                        ob.put(refreshTokenKey, token.refreshToken);
                    if (token.expireTime != 0L)
                        ob.put(expireTimeKey, token.expireTime);
                    jsArray.put(ob);
                }

                FileUtils.writeStringWithCharsetName(ff, ArrayUtils.encodeString(jsArray.toString(), DesCipher.tag), "UTF-8");

            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }


}
