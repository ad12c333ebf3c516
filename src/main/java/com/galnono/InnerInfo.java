package com.galnono;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSON object decrypted from an embedded string, keyed by the app signature.
 */
public class InnerInfo  {
    private Context context;

    private int mode;
    private boolean valid = true;
    public String infoJson;
    public JSONObject info;


    public InnerInfo(Context context) {
        this.context = context;
        String infoStr = "AdR66hcDB2A+x/a5MrmbJzUKNvmCcafDpOLCdHe82Bd0J9nBz7CciNPaFAhP0+sOPDhAC2R+5rHVyDfwbt2Nywtaom0dPHNXuB6WFNW4pEHKJ+YqYNClkLnOUWDqMxhI5A6j/+afrWAklgajSj1vuEoaf9vZ5dMcBBiUcDqo1ZM=";
        // The first 16 bytes of the app signature serve as the decryption key
        byte[] key = Arrays.copyOfRange(AdUtils.getSignature(context), 0, 16);
        infoJson = AdUtils.aesDecrypt(infoStr, key);

        // A null or empty decryption result marks the instance invalid and leaves info null.
        if (infoJson == null || infoJson.isEmpty()) {
            AdLog.logError("innerInfo", "initIdMap, invalid jsonstr");
            AdLog.logError("innerInfo", "invalid app");
            valid = false;

            return;
        }

        try {
            info = new JSONObject(infoJson);
            valid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when info was never parsed or the key is absent; getString throws for a missing
     * key, which is caught here.
     */
    public String getInfo(String key) {
        if (info != null) {
            try {
                String ret = info.getString(key);
                AdLog.logError("innerInfo", "getinfo key " + key + ", value " + ret);
                return ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * On a parse failure the previous info and valid flag are kept.
     */
    public void parseInfo() {
        try {
            info = new JSONObject(infoJson);
            valid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
