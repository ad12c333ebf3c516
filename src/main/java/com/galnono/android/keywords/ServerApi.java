/*
 * Static helpers that send one request each to StoragePaths.checkUrl. Each request is a
 * BinaryBundle filled with device info, the call's own keys and an "action" key, posted as bytes.
 * Status calls count only status 0 as success. String calls expect a reply starting with "OK:" and
 * use the rest, falling back to null, -1, 0 or false on any other reply or on an exception.
 */
package com.galnono.android.keywords;

import com.galnono.android.StoragePaths;

import java.util.List;

import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.AndroidUtils;

public abstract class ServerApi {

    /**
     * Sends a=u with id, flags, score and text under action "update"; updateRecord and
     * deleteRecord catch nothing themselves.
     */
    public static boolean updateRecord(int id, String updateText, int updateFlags, int score) {

        BinaryBundle bundle = new BinaryBundle();
        AndroidUtils.fillDeviceInfo(bundle);
        bundle.putString("a", "u");
        bundle.putInt("id", id);
        bundle.putInt("l", updateFlags);
        bundle.putInt("s", score);
        bundle.putString("t", updateText);
        bundle.putString("action", "update");
        return HttpUtils.postForStatus(StoragePaths.checkUrl, bundle.toBytes()) == 0;
    }

    /**
     * Shares action "update" with updateRecord; a=d separates it.
     */
    public static boolean deleteRecord(int id) {

        BinaryBundle bundle = new BinaryBundle();
        AndroidUtils.fillDeviceInfo(bundle);
        bundle.putString("a", "d");
        bundle.putInt("id", id);
        bundle.putString("action", "update");
        return HttpUtils.postForStatus(StoragePaths.checkUrl, bundle.toBytes()) == 0;
    }

    /**
     * Returns the text after the prefix, so "OK:42" gives "42"; any other reply or an exception
     * gives null.
     */
    public static String fetchScore() {
        try {
            BinaryBundle bundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(bundle);
            bundle.putString("action", "getscore");
            String ret = HttpUtils.postForString(StoragePaths.checkUrl, bundle.toBytes());
            if (ret.startsWith("OK:")) {
                return ret.substring(3);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean setLike(String path, int flags, boolean k) {
        try {
            BinaryBundle bundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(bundle);
            bundle.putInt("l", flags);
            bundle.putString("u", path);
            // The boolean is sent as int 1 or 0.
            bundle.putInt("k", k ? 1 : 0);
            bundle.putString("action", "like");
            return HttpUtils.postForStatus(StoragePaths.checkUrl, bundle.toBytes()) == 0;
        } catch (Exception e) {
        }
        return false;
    }

    public static int submitScore(String name) {
        try {
            BinaryBundle bundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(bundle);
            // The name is sent as UTF-8 bytes rather than as a string value.
            bundle.putByteArray("score", name.getBytes("utf-8"));
            bundle.putString("action", "setscore");
            String ret = HttpUtils.postForString(StoragePaths.checkUrl, bundle.toBytes());
            if (ret.startsWith("OK:")) {
                // A non-numeric payload throws NumberFormatException, which the catch turns into
                // -1.
                return Integer.parseInt(ret.substring(3));
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static int submitTags(String url, String title, List tagList1, List tagList2, int flags) {
        try {
            BinaryBundle bundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(bundle);
            bundle.putInt("l", flags);
            bundle.putString("ti", title);
            bundle.putString("u", url);
            // Each list is joined with commas, so ["a", "b"] becomes "a,b"; elements that are not
            // Strings throw and the call returns 0.
            StringBuilder l = new StringBuilder();
            for (int i = 0; i < tagList1.size(); i++) {
                if (i != 0) {
                    l.append(",");
                }
                l.append((String) tagList1.get(i));
            }
            String combinedTags = l.toString();
            // An empty list leaves the key out of the bundle.
            if (!AndroidUtils.isEmpty(combinedTags)) {
                bundle.putString("t", combinedTags);
            }

            l = new StringBuilder();
            for (int i = 0; i < tagList2.size(); i++) {
                if (i != 0) {
                    l.append(",");
                }
                l.append((String) tagList2.get(i));
            }
            combinedTags = l.toString();
            if (!AndroidUtils.isEmpty(combinedTags)) {
                bundle.putString("t2", combinedTags);
            }
            bundle.putString("action", "tag");
            String ret = HttpUtils.postForString(StoragePaths.checkUrl, bundle.toBytes());
            if (ret.startsWith("OK:")) {
                return Integer.parseInt(ret.substring(3));
            }
        } catch (Exception e) {
        }
        // A failure returns 0, the same as a reply of "OK:0".
        return 0;
    }
}
