package com.galnono.android.webdav;

import com.galnono.android.utils.NativeUtils;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WebdavConfig {
    String host;
    int port;
    boolean https = false;
    String user;
    String password;
    public String display;
    String homeDir;
    public String showName;

    public boolean isYandex = false;

    static {
        WEBDAV_CFG = PathUtils2.getAppDir() + "/data/webdav.cfg";
    }

    private static final String WEBDAV_CFG;

    /**
     * Shared cache of the parsed configs. While it is null, the next getConfigs reads the file
     * again.
     */
    private static List<WebdavConfig> webdavCfgs = null;

    public static synchronized void clearConfigs() {
        if (webdavCfgs != null) {
            synchronized (webdavCfgs) {
                webdavCfgs = null;
            }
        }
    }

    public static WebdavConfig getCfg(String path) {
        List<WebdavConfig> current = getConfigs();
        if (current == null) {
            return null;
        }

        String host = path.startsWith("webdav://") ? PathUtils2.getHost(path, true) : path;
        for (int i = 0; i < current.size(); i++) {
            if (host.equalsIgnoreCase(current.get(i).display)) {
                return current.get(i);
            }
        }
        return null;
    }

    public static synchronized List<WebdavConfig> getConfigs() {
        if (webdavCfgs != null) {
            return webdavCfgs;
        }

        try {
            File file = new File(WEBDAV_CFG);
            if (!file.exists()) {
                return null;
            }
            // Bytes read here pass through NativeUtils.decryptData; saveConfigs() writes encryptData
            // output. The two must stay paired.
            BinaryBundle b = BinaryBundle.parse(NativeUtils.decryptData(FileUtils.readFileBytes(WEBDAV_CFG)));

            // A file with no "cfg" array, or an empty one, counts as having no configs. Nothing is
            // cached, so the file is read again on the next call.
            BinaryBundle[] cfgs = (BinaryBundle[]) b.get("cfg", null);
            if (cfgs == null || cfgs.length == 0) {
                return null;
            }

            List<WebdavConfig> ret = new ArrayList<>();
            for (int i = 0; i < cfgs.length; i++) {
                WebdavConfig bbs = new WebdavConfig();
                bbs.host = (String) cfgs[i].get("host", null);
                // These defaults fill keys that saveConfigs leaves out. Port 0 makes getPort use
                // the scheme default, showName falls back to display, and home falls back to "/".
                bbs.port = (int) cfgs[i].get("port", 0);
                bbs.https = (boolean) cfgs[i].get("https", true);
                bbs.user = (String) cfgs[i].get("user", null);
                bbs.password = (String) cfgs[i].get("password", null);
                bbs.display = (String) cfgs[i].get("display", null);
                bbs.showName = (String) cfgs[i].get("showName", bbs.display);
                bbs.homeDir = (String) cfgs[i].get("home", "/");
                // Home paths can be stored without a leading slash (getInput in NewWebdavDialog
                // produces them that way), so one is added here.
                if (!bbs.homeDir.startsWith("/")) {
                    bbs.homeDir = "/" + bbs.homeDir;
                }
                bbs.isYandex = (boolean) cfgs[i].get("isYandex", false);
                ret.add(bbs);
            }
            webdavCfgs = ret;
            return webdavCfgs;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isYandexPath(String path) {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        return cfg != null && cfg.isYandex;
    }

    public static synchronized void removeCfg(String path) {
        List<WebdavConfig> current = getConfigs();
        if (current == null) {
            return;
        }
        // Unlike getCfg, the host is always taken with PathUtils2.getHost, whatever the prefix.
        // Only the first matching entry is removed, and the list is saved straight away.
        String host = PathUtils2.getHost(path, true);
        for (int i = 0; i < current.size(); i++) {
            WebdavConfig cfg = current.get(i);
            if (host.equalsIgnoreCase(cfg.display)) {
                current.remove(i);
                saveConfigs(current);
                // saveConfigs sets webdavCfgs back to this list only when the write succeeds, so
                // WebdavHelper hears of the deletion only after a successful save.
                if (webdavCfgs == current) {
                    WebdavHelper.onCfgDeleted(cfg);
                }
                break;
            }
        }

    }

    public static synchronized void saveConfigs(List<WebdavConfig> cfgs) {
        try {
            // A null or empty list deletes the file and returns early, leaving the cache as it
            // was.
            if (cfgs == null || cfgs.size() == 0) {
                new File(WEBDAV_CFG).delete();
                return;
            }

            BinaryBundle b = new BinaryBundle();
            BinaryBundle[] bbsArray = new BinaryBundle[cfgs.size()];
            for (int i = 0; i < cfgs.size(); i++) {
                WebdavConfig cfg = cfgs.get(i);
                BinaryBundle bb = new BinaryBundle();
                bbsArray[i] = bb;
                bb.putString("host", cfg.host);
                // Port 0 and empty strings are not written; getConfigs restores them from its
                // defaults when reading.
                if (cfg.port != 0) {
                    bb.putInt("port", cfg.port);
                }
                bb.putBoolean("https", cfg.https);
                if (!AndroidUtils.isEmpty(cfg.user)) {
                    bb.putString("user", cfg.user);
                }
                if (!AndroidUtils.isEmpty(cfg.password)) {
                    bb.putString("password", cfg.password);
                }
                if (!AndroidUtils.isEmpty(cfg.display)) {
                    bb.putString("display", cfg.display);
                }
                if (!AndroidUtils.isEmpty(cfg.showName)) {
                    bb.putString("showName", cfg.showName);
                }
                if (!AndroidUtils.isEmpty(cfg.homeDir)) {
                    bb.putString("home", cfg.homeDir);
                }
                bb.putBoolean("isYandex", cfg.isYandex);
            }
            b.putObjectArray("cfg", bbsArray);

            byte[] data = b.toBytes();
            byte[] data2 = NativeUtils.encryptData(data);
            FileUtils.writeBytes(new File(WEBDAV_CFG), data2);

            // The cache is updated only after a successful write. On an exception the error is
            // logged and the cache is dropped so the next getConfigs() rereads the file.
            webdavCfgs = cfgs;
        } catch (Exception e) {
            LogUtil.logError("WebdavConfig", "saveConfigs failed: " + e);
            webdavCfgs = null;
        }

    }

    public String getHost() {
        return host;
    }

    public String getLoginPath() {
        if (!AndroidUtils.isEmpty(homeDir) && !homeDir.startsWith("/")) {
            homeDir = "/" + homeDir;
        }

        return "webdav://" + display + (AndroidUtils.isEmpty(homeDir) ? "/" : homeDir);
    }

    public String getPasswd() {
        return password;
    }

    public int getPort() {
        // Port 0 means no port was stored, so the default follows the HTTPS flag.
        if (port == 0) {
            if (https) {
                return 443;
            } else {
                return 80;
            }
        }
        return port;
    }

    public String getRootPath() {
        return "webdav://" + display + "/";
    }

    public String getUrl(String url) {
        int idx = url.indexOf("/", 9);
        String path = null;
        if (idx < 0) {
            path = null;
        } else {
            path = url.substring(idx);
        }

        if (path != null && !AndroidUtils.isEmpty(path)) {
            if (path.length() > 2 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        }

        String ret;
        if (https) {
            ret = "https://" + host + (getPort() == 443 ? "" : ":" + port)
                            + (path == null || AndroidUtils.isEmpty(path) ? "/" : URLEncoder.encode(path).replace("%2F", "/").replace("+", "%20"));
        } else {
            ret = "http://" + host + (getPort() == 80 ? "" : ":" + port)
                            + (path == null || AndroidUtils.isEmpty(path) ? "/" : URLEncoder.encode(path).replace("%2F", "/").replace("+", "%20"));
        }

        LogUtil.logError("EEE", "######geturl " + ret);
        return ret;
    }

    public String getUser() {
        return user;
    }

    public void setPasswd(String passwd) {
        this.password = passwd;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
