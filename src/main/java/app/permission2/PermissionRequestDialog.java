/*
 * Shows a dialog explaining why the app needs permissions, with an icon, a main text, a feature
 * list and a "used for" hint with a count. One constructor takes the icon, title and feature text
 * directly. The other derives them from a permission array: Android's labels go in the main text,
 * and app-specific feature labels and icons come from the helpers here. A non-empty fallbackText
 * replaces the feature label for storage, location and unrecognised permissions. show displays the
 * dialog and, on the first qualifying show, records a preference key and calls the web-widget
 * helper.
 */
package app.permission2;

import app.util2.AndroidVersion;
import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PermissionRequestDialog extends StandardDialog {
    private String[] permissions = null;
    String fallbackText;

    /**
     * The count in the hint is fixed at 1 for this form.
     */
    public PermissionRequestDialog(Context context, Drawable drawable, String title, CharSequence features, TaskContext taskContext, String fallbackText) {
        super(context,null,taskContext);
        this.fallbackText = fallbackText;
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.permission_request_content, null);
        ((ImageView) view.findViewById(R.id.v_icon)).setImageDrawable(drawable);
        ((TextView) view.findViewById(R.id.tv_text)).setText(title);
        TextView textView = view.findViewById(R.id.tv_used_for);
        textView.setText(ResourceUtil.getFormattedString(StringResources.perms_used_for_hint, Integer.valueOf(1)));
        ((TextView) view.findViewById(R.id.tv_features_text)).setText(features);
        setBodyView(view);
        // 8 is View.GONE, so the title bar is hidden and the body view carries the title.
        setTitleVisibility(8);
    }

    /**
     * Maps a permission to the feature text shown in the feature list.
     */
    private String permissionLabel(String permission) {
        if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            return ResourceUtil.getString(StringResources.google_account_login);
        } else if (PermissionManager.isStoragePermission(permission)) {
            // Storage gets a single label only when both the target and the device are at API 33
            // or higher. Otherwise, without fallbackText, it gets two labels joined by ";", which
            // permissionCount counts as two.
            if (FooApp.targetSdkVersion >= 33 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                if (!AndroidUtils.isEmpty(fallbackText)) {
                    return fallbackText;
                }
                return ResourceUtil.getString(StringResources.file_manager);
            } else if (!AndroidUtils.isEmpty(fallbackText)) {
                return fallbackText;
            } else {
                return ResourceUtil.getString(StringResources.perms_label_storage) + ";" + ResourceUtil.getString(StringResources.file_manager);
            }
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return ResourceUtil.getString(StringResources.setting_screen_recording_enable_audio);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return ResourceUtil.getString(StringResources.perms_label_phone);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (!AndroidUtils.isEmpty(fallbackText)) {
                return fallbackText;
            }
            return ResourceUtil.getString(StringResources.request_geo_permission);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            // The camera label is the plugin name and the camera word, joined by "-".
            return ResourceUtil.getString(StringResources.luckyset_plugin_name)+"-"+ResourceUtil.getString(StringResources.camera);
        } else {
            // An unrecognised permission shows fallbackText, or else the raw permission string.
            return(!AndroidUtils.isEmpty(fallbackText))?fallbackText : permission;
        }
    }

    /**
     * Storage counts as two features unless fallbackText or the short API 33 text replaces its
     * text. Every other permission counts as one.
     */
    private int permissionCount (String permission) {
        if (PermissionManager.isStoragePermission(permission)) {
            if (!AndroidUtils.isEmpty(fallbackText) || (FooApp.targetSdkVersion >= 33 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU))
                return 1;
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Supplies the dialog icon; only the first permission's icon is ever used.
     */
    private Drawable permissionIcon(String permission) {
        if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_account);
        } else if (PermissionManager.isStoragePermission(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_storage);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_mic);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_call);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_gps);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return ResourceUtil.getDrawable(R.drawable.guideline_camera);
        } else {
            return ResourceUtil.getDrawable(R.drawable.foo_icon);
        }
    }

    public void setUsedForVisibility(int visibility){
        ((TextView) getDialogView().findViewById(R.id.tv_used_for)).setVisibility(visibility);
    }

    @Override
    public void show() {
        super.show();
        try {
        // Only done the first time the permission list is requested
        if (this.permissions != null && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M && !AppSettings2.getInstance().hasKey("pms_req_storage")) {
            AppSettings2.getInstance().setBooleanPref("pms_req_storage", true);
            FooApp.WebWidgetHelper.beforePermissionRequest();
            FooApp.WebWidgetHelper.dismissForPermissionRequest();
            return;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * permissions must hold at least one entry, since the icon comes from permissions[0].
     */
    public PermissionRequestDialog(Context context, String[] permissions, TaskContext taskContext, String fallbackText) {
        super(context,null,taskContext);
        this.fallbackText = fallbackText;
        this.permissions = permissions;
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.permission_request_content, null);
        ((ImageView) view.findViewById(R.id.v_icon)).setImageDrawable(permissionIcon(permissions[0]));
        TextView mainText = view.findViewById(R.id.tv_text);
        StringBuilder sb = new StringBuilder();
        StringBuilder usedLb = new StringBuilder();
        // Feature labels are only collected up to and including the first storage permission
        boolean gotStorage = false;
        int pCount = 0;
        // Example: [RECORD_AUDIO, storage, CAMERA] on a device below API 33 with empty
        // fallbackText puts three system labels in the main text and only the audio and storage
        // labels in the feature list. The count is 1 + 2 + 1 = 4, because counting continues past
        // storage.
        for (int i = 0; i < permissions.length; i++) {
            sb.append(AndroidUtils.getPermissionLabel(permissions[i]));
            if(!gotStorage){
                usedLb.append(permissionLabel(permissions[i]));
            }
            // Newlines go between entries only, not after the last one.
            if (i != permissions.length - 1){
                sb.append("\n");
                if(!gotStorage){
                    usedLb.append("\n");
                }
            }
            if(PermissionManager.isStoragePermission(permissions[i]) && !gotStorage){
                gotStorage = true;
            }
            pCount += permissionCount(permissions[i]);
        }
        mainText.setText(sb);
        TextView textView = view.findViewById(R.id.tv_used_for);
        textView.setText(ResourceUtil.getFormattedString(StringResources.perms_used_for_hint, Integer.valueOf(pCount)));
        ((TextView) view.findViewById(R.id.tv_features_text)).setText(usedLb);
        setBodyView(view);
        setTitleVisibility(8);
    }
}
