/*
 * Holds the connection settings for one ftp, ftps, ftpes or sftp server, and keeps the list of
 * saved servers in a file under the app directory that is passed through NativeUtils.encryptData
 * and decryptData. loadConfigs turns that file's "cfg" bundle array into FtpConfig objects and
 * caches them in a static list. The list stays cached until clearCache is called or a save fails;
 * saveConfigs writes the list back and replaces the cache. findByName, isSftp and removeConfig
 * match saved entries by displayName, ignoring case. getOrCreate keeps a separate in-memory
 * sessions list built from URLs by parseUrl.
 */
package app.ftp;

import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;

public class FtpConfig {
   String host;
   String user;
   String password;
   int port;
   boolean passive;
   String charset;
   public int protocolType; // 0 for ftp://, 1 for ftps://, 2 for ftpes://, 3 for sftp://
   /**
    * Key that every lookup matches against, and the host part of getUrl and getRootUrl; showName
    * is the label the dialog edits, and when loaded it defaults to this value.
    */
   public String displayName;
   public String showName;
   String homeDir;
   String keyPath;

   /**
    * Only parseUrl sets this to true; entries built by loadConfigs leave it false.
    */
   boolean initialized = false;

   private static final String configPath = PathUtils2.getAppDir() + "/data/ftp.cfg";
   /**
    * Shared by every caller: loadConfigs returns this list object itself, so removing from the
    * result (as removeConfig does) changes the cache directly.
    */
   private static List cachedList = null;

   public static synchronized void clearCache() {
      if (cachedList != null) {
         synchronized (cachedList) {
            cachedList = null;
         }
      }
   }

   private static FtpConfig parseUrl(String path) {
      FtpConfig config = new FtpConfig();
      config.host = PathUtils2.getHost(path, false);
      String lowercase = path.toLowerCase();
      if (lowercase.startsWith("ftp://")) {
         config.protocolType = 0;
      } else if (lowercase.startsWith("ftps://")) {
         config.protocolType = 1;
      } else if (lowercase.startsWith("ftpes://")) {
         config.protocolType = 2;
      } else if (lowercase.startsWith("sftp://")) {
         config.protocolType = 3;
      }
      config.port = PathUtils2.getPort(path);
      config.user = PathUtils2.getUser(path);
      config.password = PathUtils2.getPassword(path);
      config.charset = "UTF-8";

      PathUtils2.getHost(path, true);
      config.homeDir = "";
      config.displayName = config.host;
      config.keyPath = null;
      config.initialized = true;

      return config;
   }

   public static FtpConfig findByName(String name) {
      int i;
      List configs = loadConfigs();
      if (configs != null) {
         if (name.startsWith("ftp://")) {
            name = PathUtils2.getHost(name, true);
         }
         for (i = 0; i < configs.size(); i++) {
            if (name.equalsIgnoreCase(((FtpConfig) configs.get(i)).displayName)) {
               return (FtpConfig) configs.get(i);
            }
         }
      }
      return null;
   }

   /**
    * Returns null, not an empty list, when the file is missing, holds no entries or fails to read.
    * Such results are not cached, so the next call reads the file again. Keys that are absent fall
    * back to port 0, passive true, charset UTF-8 and type 0.
    */
   public static synchronized List loadConfigs() {
      if (cachedList != null) {
         return cachedList;
      }
      try {
         String path = configPath;
         if (new File(path).exists()) {
            BinaryBundle binaryBundle = BinaryBundle.parse(NativeUtils.decryptData(FileUtils.readFileBytes(path)));
            BinaryBundle[] bundleArr = (BinaryBundle[]) binaryBundle.get("cfg", null);
            if (bundleArr == null || bundleArr.length == 0) {
               return null;
            }
            List arrayList = new ArrayList();
            for (int i = 0; i < bundleArr.length; i++) {
               FtpConfig config = new FtpConfig();
               config.host = (String) bundleArr[i].get("host", null);
               config.port = (Integer) bundleArr[i].get("port", 0);
               config.passive = (Boolean) bundleArr[i].get("passive", true);
               config.user = (String) bundleArr[i].get("user", null);
               config.password = (String) bundleArr[i].get("password", null);
               config.charset = (String) bundleArr[i].get("charset", "UTF-8");
               config.displayName = (String) bundleArr[i].get("display", null);
               String display = config.displayName;
               config.showName = (String) bundleArr[i].get("showName", display);
               String home = (String) bundleArr[i].get("home", "");
               config.homeDir = home;
               // A home dir is kept only if it is absolute: "/pub" stays, while "pub" becomes "".
               if (home.length() > 0 && !config.homeDir.startsWith("/")) {
                  config.homeDir = "";
               }
               config.protocolType = (Integer) bundleArr[i].get("type", 0);
               config.keyPath = (String) bundleArr[i].get("keyPath", null);
               arrayList.add(config);
            }
            cachedList = arrayList;
            return arrayList;
         }
         return null;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Entries made here live only in the sessions list and are never written to the file. A second
    * call whose URL has the same host part returns the same object, so values set through setUser
    * or setPassword stay until the process ends.
    */
   public static FtpConfig getOrCreate(String urlPath) {
      String name = PathUtils2.getHost(urlPath, true);

      if (sessions == null) {
         sessions = new ArrayList();
      }

      for (int i = 0; i < sessions.size(); i++) {
         if (name.equalsIgnoreCase(((FtpConfig) sessions.get(i)).displayName)) {
            return (FtpConfig) sessions.get(i);
         }
      }

      FtpConfig config = parseUrl(urlPath);
      if (config == null) {
         return null;
      }

      sessions.add(config);
      return config;
   }

   /**
    * The path goes through findByName, so only a saved entry of type 3 counts; a URL with no saved
    * entry gives false.
    */
   public static boolean isSftp(String path) {
      FtpConfig config = findByName(path);
      return config != null && config.protocolType == 3;
   }

   /**
    * Removes the first entry whose displayName matches and writes the list before closing that
    * server's connections. When nothing matches, the file is not written.
    */
   public static synchronized void removeConfig(String path) {
      List fTPConfigs = loadConfigs();
      if (fTPConfigs != null) {
         String name = PathUtils2.getHost(path, true);
         for (int i = 0; i < fTPConfigs.size(); i++) {
            FtpConfig config = (FtpConfig) fTPConfigs.get(i);
            if (name.equalsIgnoreCase(config.displayName)) {
               fTPConfigs.remove(i);
               saveConfigs(fTPConfigs);
               FtpPluginBridge.closeConnections(config, true);
               return;
            }
         }
      }
   }

   /**
    * A null or empty list deletes the file instead of writing an empty one. The cache is updated
    * only after the write returns. On an exception the cache is dropped, so the next loadConfigs
    * rereads the file.
    */
   public static synchronized void saveConfigs(List list) {
      try {
         if (list == null || list.size() == 0) {
            new File(configPath).delete();
            return;
         }

         BinaryBundle bundleArr = new BinaryBundle();
         BinaryBundle[] bundles = new BinaryBundle[list.size()];
         for (int i = 0; i < list.size(); i++) {
            FtpConfig config = (FtpConfig) list.get(i);
            bundles[i] = new BinaryBundle();
            bundles[i].putString("host", config.host);
            // A port of 0 is left out, because the loader's default of 0 reads back to the same
            // value.
            if (config.port != 0) {
               bundles[i].putInt("port", config.port);
            }
            bundles[i].putBoolean("passive", config.passive);
            // Empty strings are left out; on load, missing user, password and display come back as
            // null, charset as UTF-8 and home as "".
            if (!AndroidUtils.isEmpty(config.user)) {
               bundles[i].putString("user", config.user);
            }
            if (!AndroidUtils.isEmpty(config.password)) {
               bundles[i].putString("password", config.password);
            }
            if (!AndroidUtils.isEmpty(config.charset)) {
               bundles[i].putString("charset", config.charset);
            }
            if (!AndroidUtils.isEmpty(config.displayName)) {
               bundles[i].putString("display", config.displayName);
            }

            if (!AndroidUtils.isEmpty(config.showName)) {
               bundles[i].putString("showName", config.showName);
            }
            if (!AndroidUtils.isEmpty(config.homeDir)) {
               bundles[i].putString("home", config.homeDir);
            }
            bundles[i].putInt("type", config.protocolType);

            if (!AndroidUtils.isEmpty(config.keyPath)) {
               bundles[i].putString("keyPath", config.keyPath);
            }
         }

         bundleArr.putObjectArray("cfg", bundles);
         byte[] encryptedBytes = NativeUtils.encryptData(bundleArr.toBytes());
         FileUtils.writeBytes(new File(configPath), encryptedBytes);
         // The cache becomes the caller's own list, so later changes to that list show up in
         // loadConfigs.
         cachedList = list;
      } catch (Exception e) {
         e.printStackTrace();
         cachedList = null;
      }
   }

   public String getPath(String fullPath) {
      int fileIndex = fullPath.indexOf("/", 6);
      if (fileIndex < 0) {
         return "/";
      }
      return fullPath.substring(fileIndex);
   }

   public int getProtocolType() {
      return protocolType;
   }

   public String getHomeDir() {
      return homeDir;
   }

   public String getHost() {
      return host;
   }

   public String getUrl() {
      String cl = "";
      if (!AndroidUtils.isEmpty(homeDir) && homeDir.startsWith("/")) {
         cl = homeDir;
      } else {
         cl = "/";
      }
      return "ftp://" + displayName + cl;
   }

   public String getPassword() {
      return password;
   }

   /**
    * Port 0 means unset: 21 for ftp and ftpes, 22 for sftp, and 990 for every other type,
    * including ftps.
    */
   public int getPort() {
      int port = this.port;
      if (port != 0) {
         return port;
      }

      if (protocolType == 0 || protocolType == 2) {
         return 21;
      }

      if (protocolType == 3) {
         return 22;
      }

      return 990;
   }

   /**
    * Same as getUrl but ignores homeDir.
    */
   public String getRootUrl() {
      return "ftp://" + displayName + "/";
   }

   public String getUser() {
      return user;
   }

   public void setHomeDir(String homeDir) {
      this.homeDir = homeDir;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setUser(String user) {
      this.user = user;
   }

   /**
    * Created on first use by getOrCreate; it is kept apart from cachedList and is not cleared by
    * clearCache.
    */
   private static ArrayList sessions = null;

}
