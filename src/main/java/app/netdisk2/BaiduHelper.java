/*
 * Reaches the Baidu netdisk classes by reflection: it looks them up by fully qualified name at
 * runtime and calls their declared constructors or their static getInstance method, so this class
 * holds no compile-time reference to them. Each reflective helper prints the stack trace and
 * returns null (or just returns) on any failure, so callers must handle a null result. The client
 * id and secret are also kept in plain static fields set by setClientInfo; updateClientInfo does
 * not touch those fields and forwards to the singleton's own method instead.
 */
package app.netdisk2;

import app.filecache.CacheEntry;
import app.item.FileItem2;
import app.item.NetdiskFile;
import netdisk.TokenStore;
import app.util2.PathUtils2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class  BaiduHelper {
    public static  String clientIdKey = "BAIDU_CLIENT_ID";
    public static String clientSecretKey = "BAIDU_CLIENT_SECRET";
    public static String callbackUrlKey = "BAIDU_CALLBACK_URL";
    public static String clientId = "";
    public static String clientSecret = "";

    public static CacheEntry createCacheItem(){
        try {
            Class<?> cls = Class.forName("com.galnono.android.file.fv.netdisk.baidu.BaiduCacheItem");
            // getDeclaredConstructor with setAccessible(true) lets a non-public no-argument
            // constructor be called; any failure, including a failed cast to CacheEntry, ends in
            // null.
            Constructor<?> met = cls.getDeclaredConstructor();
            met.setAccessible(true);
            return (CacheEntry) met.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NetdiskFile createFile(String path){
        return createFileInstance("com.galnono.android.file.fv.netdisk.baidu.BaiduFile", path);
    }

    /**
     * The named class must declare a constructor taking exactly one String; a missing class, a
     * missing constructor, a thrown constructor or a failed cast to NetdiskFile all return null.
     */
    public static NetdiskFile createFileInstance(String clsName, String path){
        try {
            Class<?> cls = Class.forName(clsName);
            Constructor<?> met = cls.getDeclaredConstructor(String.class);
            met.setAccessible(true);
            return (NetdiskFile)met.newInstance(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static TokenStore getInfo(){
        String baiduInfoClz = "com.galnono.android.file.fv.netdisk.baidu.BaiduInfo";
        try {
            Class<?> cls = Class.forName(baiduInfoClz);
            // getInstance is static, which is why invoke is given a null target.
            Method met = cls.getDeclaredMethod("getInstance");
            met.setAccessible(true);
            return (TokenStore)met.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NetdiskFile createRootFile(String path) {
        return createFileInstance("com.galnono.android.file.fv.netdisk.baidu.BaiduRootFile", path);
    }

    public static void setClientInfo(String cliId, String clienSecret) {
        clientId = cliId;
        clientSecret = clienSecret;
    }

    public static boolean isBaiduFile(FileItem2 f){
        // Identifiers that are not netdisk paths are rejected before the provider name is parsed;
        // the provider match is case-sensitive and exact.
        if (!PathUtils2.isNetdiskPath(f.getIdentifier())) {
            return false;
        }
        String scheme = PathUtils2.getProviderName(f.getIdentifier());
        return scheme != null && scheme.equals("baidu");
    }

    public static void updateClientInfo(String clientId, String clientSecret, String callbackUrl) {
        try {
            Class<?> cls = Class.forName("com.galnono.android.file.fv.netdisk.baidu.BaiduInfo");
            Method met = cls.getDeclaredMethod("getInstance");
            met.setAccessible(true);
            // The singleton is fetched first because updateClientInfo is an instance method on it.
            Object info = met.invoke(null);

            Method met2 = cls.getDeclaredMethod("updateClientInfo", String.class, String.class, String.class);
            met2.setAccessible(true);
            met2.invoke(info, clientId, clientSecret, callbackUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
