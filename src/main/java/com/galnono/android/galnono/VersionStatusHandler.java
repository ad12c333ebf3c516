/*
 * Reacts to a numeric server status. Statuses 0 and 12 start the OCR service when appVersion is
 * below 23. Statuses 9, 2 and 3 parse the stored "upgradeInfo" preference, and show the upgrade
 * dialog only when the installed version code is older than its currentVersion. Auto start is
 * turned off first.
 */
package com.galnono.android.galnono;

import android.content.Context;

import app.util2.AndroidUtils;
import app.util2.TypedMap;
import app.util2.UpgradeDialog;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;

import java.util.Map;

import parser.Parser;

public abstract class VersionStatusHandler {
    /**
     * The entries at indexes 0 and 12 read "OK" and "OK SendNew"; at 2, 3 and 9 they read "Version
     * Expired", "Invalid Version" and "Need upgrade".
     */
    public static String[] statusMessages = new String[]{  "OK",
            "User not exists",
            "Version Expired",
            "Invalid Version",
            "Device not registered",
            "Over the limit",
            "Create usage file failed",
            "Internal error",
            "Invalid Parameters",
            "Need upgrade",
            "Try Later",
            "No Data",
            "OK SendNew",
    };

    /**
     * Holds the last parsed upgrade info so that showUpgrade can pass it to the dialog.
     */
    private static Map upgradeInfo = null;

    public static void handleStatus(Context context, int status) {
        if (status == 0 || status == 12) {
            if (StoragePaths.appVersion < 23) {
                TessOcrClient.startServiceIfNeeded();
            }
        } else if (status == 9
                || status == 2
                || status == 3) {
            String upgrade = AppSettings2.getInstance().getStringPref("upgradeInfo", "");
            if (AndroidUtils.isEmpty(upgrade))
                return;

            Parser parser = new Parser();
            try {
                upgradeInfo = (Map) parser.parseString(upgrade);
            } catch (Exception e) {
                upgradeInfo = null;
            }
            if (upgradeInfo == null)
                return;
            int crtVersion = AndroidUtils.getVersionCode();
            // A missing currentVersion reads as 0, so any installed version passes and no dialog
            // appears. Example: installed 120 against currentVersion 125 shows the dialog, while
            // 125 against 125 returns.
            if (crtVersion >= TypedMap.getIntFrom(upgradeInfo, "currentVersion", 0))
                return;

            AppSettings2.getInstance().setAutoStart(false);
            showUpgrade(context, status);
        }
    }

    private static void showUpgrade(Context context, int status) {
        UpgradeDialog.show(context, status, upgradeInfo);
    }

}
