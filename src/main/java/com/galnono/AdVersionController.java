package com.galnono;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig.RemoteConfigManager;

/**
 * Shows an update dialog at most once per owning activity, driven by the remote config key
 * "Ad_Version_Control".
 */
public abstract class AdVersionController {
    /**
     * Hash of the activity that owns the check; -1 means no owner yet.
     */
    private static int firstActivityHash = -1;

    /**
     * Only the owning activity clears ownership; a reset from any other activity does nothing.
     */
    public static void resetVersionControl(int activityHash) {
        if (activityHash == firstActivityHash) {
            firstActivityHash = -1;
            AdLog.logError("AdVersionController", "reset verion control");
        }
    }

    public static void checkVersionUpdate(Activity context) {
        // Only the first activity that reaches here runs the check
        if (context != null && firstActivityHash > 0 && firstActivityHash != context.hashCode()) {
            AdLog.logError("AdVersionController", "not the first activity pass");
            return;
        }

        // Ownership is taken before the config is read, so this activity keeps it even when no
        // dialog is shown.
        firstActivityHash = context.hashCode();

        String json = RemoteConfigManager.getInstance().getString("Ad_Version_Control");
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject(json);
            int currentVersion = AdUtils.getVersionCode(context.getPackageManager(), context.getPackageName());

            String marketLink = jsonObject.optString("MarketUrl", "");
            String downloadUrl = jsonObject.optString("HttpUrl", "");
            boolean canSkip = jsonObject.optInt("CanSkip", 1) == 1;

            // An update needs RequireUpdate == 1 and a Version above the installed code; a missing
            // Version defaults to the installed code and so never counts as newer.
            boolean haveUpdate = jsonObject.optInt("RequireUpdate", 0) == 1 && jsonObject.optInt("Version", currentVersion) > currentVersion;
            if (!haveUpdate) {
                return;
            }

            String packageName = jsonObject.optString("PackageName", "");


            String message = null;
            if (jsonObject.has("UpdateMessage")) {
                jsonObject = jsonObject.getJSONObject("UpdateMessage");
                String language = Locale.getDefault().getLanguage();
                String region = Locale.getDefault().getCountry();
                String languageAndRegion = language + "_" + region;
                // Lookup order is "lang_REGION" (e.g. "pt_BR"), then "pt", then "en"; a missing
                // "en" throws JSONException and no dialog is shown.
                if (jsonObject.has(languageAndRegion)) {
                    message = jsonObject.getString(languageAndRegion);
                } else if (jsonObject.has(language)) {
                   message = jsonObject.getString(language);
                } else {
                   message = jsonObject.getString("en");
                }
            }

            if (message == null) {
                AdLog.logError("AdVersionController", "invalid empty message");
                return;
            }

            if (TextUtils.isEmpty(marketLink) && TextUtils.isEmpty(downloadUrl)) {
                AdLog.logError("AdVersionController", "invalid empty url");
                return;
            }


            Constructor<?> constructor;
            // The dialog is reached by reflection, so a missing class, constructor or show method
            // ends in the catch below with no dialog.
            Class<?> cls = Class.forName("com.galnono.android.game.library.ui.dialog.VersionUpdateDialog");

            Object o = null;

            // If a different package named in the config is installed, a skippable update is
            // dropped; otherwise the dialog points at that package instead of the links.
            if (!TextUtils.isEmpty(packageName) &&  !packageName.equals(context.getPackageName()) && AdUtils.installed(context, packageName)) {
                if (canSkip) return;
                constructor = cls.getDeclaredConstructor(Context.class, String.class, String.class);
                constructor.setAccessible(true);
                o = constructor.newInstance(context, message, packageName);
            } else {
                constructor = cls.getDeclaredConstructor(Context.class, String.class, Boolean.class, String.class, String.class);
                constructor.setAccessible(true);
                o = constructor.newInstance(context, message, canSkip, marketLink, downloadUrl);
            }

            Method showDialogMethod = cls.getDeclaredMethod("show", null);
            showDialogMethod.setAccessible(true);
            showDialogMethod.invoke(o, null);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
