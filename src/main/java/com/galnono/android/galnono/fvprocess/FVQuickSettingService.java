package com.galnono.android.galnono.fvprocess;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import app.accessibility.PermissionUtils;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;

/**
 * Quick settings tile that toggles the global floating icon. The "global_icon_disabled" pref holds
 * the state.
 */
public class FVQuickSettingService extends TileService {

    private boolean awaitingPermission = false;

    /**
     * On Vivo NEX devices the same request is sent again 400 ms later, from the app context.
     */
    private void requestFloatingPermission() {
        PermissionRequestActivity.startPermissionActivity(this, ResourceUtil.getString(R.string.icon_setting_show_float),null,1,false);
        if(DeviceUtils.isVivoNex())
        {
            // request once more after a short delay on these devices
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionRequestActivity.startPermissionActivity(FooApp.context,ResourceUtil.getString(R.string.icon_setting_show_float),null,1,false);
                }
            },400);
        }
    }

    /**
     * getQsTile is null while the tile is not bound, and then nothing is updated. A temporary
     * service exit also shows the tile as inactive, whatever the pref says.
     */
    private void updateTile2(boolean isDisabled) {
        Tile tile = getQsTile();
        if (tile == null)
            return;
        boolean isTempExit = AppSettings2.getInstance().getBoolean("exitFVService", false);
        Icon tileIcon;
        if (isTempExit || isDisabled) {
            tileIcon = Icon.createWithResource(getApplicationContext(), R.drawable.fv_icon_tile_disable);
            getQsTile().setState(Tile.STATE_INACTIVE);
        } else {
            tileIcon = Icon.createWithResource(getApplicationContext(), R.drawable.fv_icon_tile);
            getQsTile().setState(Tile.STATE_ACTIVE);
        }
        getQsTile().setIcon(tileIcon);
        getQsTile().setLabel(ResourceUtil.getString(R.string.app_name));
        getQsTile().updateTile();
    }

    @Override
    public void onTileAdded() {
        boolean isDisabled = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        if (!isDisabled) {
            try {
                // Without overlay permission, the tile is left unchanged and permission is
                // requested instead. Exceptions from starting the service are ignored, and the
                // tile is still updated.
                if(!PermissionUtils.canDrawOverlay(this))  {
                    Toast.makeText(this, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
                    requestFloatingPermission();
                    return;
                }
                awaitingPermission = true;
                PermissionSettingsActivity.startGalnoNoService(this, false, false, false,true);
            } catch (Exception e) {

            }
        }
        updateTile2(isDisabled);
    }

    @Override
    public void onTileRemoved() {
    }

    @Override
    public void onStartListening() {
        boolean isDisabled = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        if (!isDisabled) {
            PermissionSettingsActivity.startGalnoNoService(this, false, false, false, true);
        }
        awaitingPermission = false;
        updateTile2(isDisabled);
    }

    @Override
    public void onStopListening() {
    }

    @Override
    public void onClick() {
        boolean oldValue = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        boolean value = !oldValue;
        // Only re-enabling the icon needs overlay permission. If it is missing, the pref stays
        // unchanged; disabling is always allowed.
        if (oldValue && !PermissionUtils.canDrawOverlay(this)) {
            Toast.makeText(this, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
            requestFloatingPermission();
            return;
        }
        // The pref is saved before the broadcast, so receivers of CHG_SETTING read the new value.
        updateTile2(value);
        AppSettings2.getInstance().setBooleanPref("global_icon_disabled", value);
        Intent intent = new BroadcastIntent("com.galnono.android.intent.CHG_SETTING");
        intent.putExtra("galnono_chg_key", "global_icon_disabled");
        FooApp.context.sendBroadcast(intent);
    }
}
