package app.product;

import android.graphics.BitmapFactory;

import com.galnono.android.StoragePaths;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.HttpUtils;
import app.util2.PathUtils2;

/**
 * The product list published by the app's check server. DailyCheck reports getVersion() and calls
 * downloadProducts when the server has a list. The list is kept in data/online_products.json as
 * {"version": n, "products": [{"name", "packageName", "url", "icon", "type", "fvFamily",
 * "minVersion"}]}, the icons beside it; without a download (or offline) the list is empty.
 */
public class OnlineProductManager {
    private static List<GalnonoProduct> products;
    private static int version;
    private static boolean downloading;

    private static String getDir() {
        return PathUtils2.getAppDir() + "/data/";
    }

    public static synchronized List<GalnonoProduct> getProducts() {
        if (products == null) {
            load();
        }
        return products;
    }

    /** The version of the stored list, 0 when there is none. */
    public static synchronized int getVersion() {
        if (products == null) {
            load();
        }
        return version;
    }

    private static void load() {
        products = new ArrayList<>();
        version = 0;
        try {
            JSONObject root = new JSONObject(FileUtils.readFileText(new File(getDir() + "online_products.json")));
            version = root.optInt("version", 0);
            JSONArray list = root.getJSONArray("products");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String pkg = o.getString("packageName");
                GalnonoProduct product = new GalnonoProduct(o.optString("name", pkg), pkg, o.optString("url", AndroidUtils.getMarketUrl(pkg)),
                        BitmapFactory.decodeFile(getDir() + "product_" + pkg + ".png"), o.optBoolean("fvFamily", false), o.optInt("minVersion", 0));
                product.type = o.optString("type", "other");
                products.add(product);
            }
        } catch (Exception e) {
            // no stored list yet
        }
    }

    /**
     * Asks the check server for the list in the background; force asks for it whatever version is
     * stored. The stored list is replaced only by a complete answer.
     */
    public static void downloadProducts(final boolean force) {
        synchronized (OnlineProductManager.class) {
            if (downloading) {
                return;
            }
            downloading = true;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    BinaryBundle params = new BinaryBundle();
                    AndroidUtils.fillDeviceInfo(params);
                    params.putString("action", "onlineProducts");
                    params.putInt("onlineProductsVersion2", force ? 0 : getVersion());
                    HttpUtils.ServerResult result = HttpUtils.postGetJson(StoragePaths.checkUrl, params.toBytes());
                    if (result == null || result.status != 0 || result.json == null) {
                        return;
                    }
                    JSONObject root = new JSONObject(result.json);
                    JSONArray list = root.getJSONArray("products");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        String icon = o.optString("icon", null);
                        if (icon != null) {
                            try (InputStream in = new URL(icon).openStream()) {
                                FileUtils.saveStream(in, getDir() + "product_" + o.getString("packageName") + ".png", -1, null);
                            }
                        }
                    }
                    FileUtils.writeText(new File(getDir() + "online_products.json"), root.toString());
                    synchronized (OnlineProductManager.class) {
                        products = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    downloading = false;
                }
            }
        }.start();
    }
}
