/*
 * Dialog for adding a network disk: the user types a name and picks a type from a popup built from
 * NetdiskTypes.entries, keeping only the types supported on the device. Picking "baidu" reveals
 * three credential inputs, prefilled from stored preferences; any other type hides them. The type
 * starts as "googleDrive", with its label shown until another is picked. Callers read the result
 * through getNetdiskName, getNetdiskType and the credential getters, and validateInput checks the
 * credentials only for the baidu type.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.NetdiskTypes;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;

import app.talretro.StringIds;
import app.model.ListPopup;
import app.model.TaskContext;
import app.netdisk2.BaiduHelper;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.web.WebNetdiskPlugin;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NetdiskCreateDialog extends StandardDialog {
    /**
     * Kept so the credential section and its inputs can be looked up after construction.
     */
    private View contentView;
    /**
     * These three inputs are assigned only in showClientDetail, so they stay null until the baidu
     * type has been picked at least once.
     */
    private FVEditInput clientIdInput;
    private FVEditInput clientSecretInput;
    private FVEditInput callbackUrlInput;
    private EditText nameEdit;
    private String netdiskType = "googleDrive";
    private TextView typeText;
    private ListPopup menu;
    private TaskContext callback;

    public NetdiskCreateDialog(Context context,  TaskContext taskContext) {
        super(context, context.getString(StringIds.netdisk_create), taskContext);
        this.callback = taskContext;

        contentView = ThemeLayoutInflater.from(context).inflate(R.layout.netdisk_create_dialog, null);
        this.nameEdit = (EditText) contentView.findViewById(R.id.netdisk_name);
        this.typeText = (TextView) contentView.findViewById(R.id.netdisk_current);
        this.typeText.setText(StringIds.netdisk_gdrive);

        View netdiskListView = contentView.findViewById(R.id.netdisk_list);
        netdiskListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizes the popup to the list row's width, read at click time so it matches the
                // laid-out view.
                NetdiskCreateDialog.this.menu.setLayout(-2, netdiskListView.getWidth(), 1);
                NetdiskCreateDialog.this.menu.showAt(netdiskListView, null);
            }
        });

        setBodyView(contentView);
        // Creates the popup that the list row's click listener reads from the menu field; because
        // it runs in the constructor, the field is set before any tap.
        buildTypeMenu();
    }


    private void hideClientDetail() {
        this.contentView.findViewById(R.id.client_detail_layout).setVisibility(View.GONE);
    }

    private void buildTypeMenu() {
        this.menu = getMenuCreator().create(FooApp.context);
        ArrayList items = new ArrayList();
        // Each entry holds the type code at index 0 and its display title at index 1. Codes that
        // are not supported on this device get no menu item.
        for (final String[] entry : NetdiskTypes.entries) {
            final String code = entry[0];
            if (WebNetdiskPlugin.isSupportedOnDevice(code)) {
                items.add(new PluginMenuItem(entry[1], new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String title) {
                        netdiskType = code;
                        typeText.setText(title);
                        // For baidu, the inputs are refilled from the stored client id, secret and
                        // callback URL every time it is picked, with null where nothing is stored.
                        if (netdiskType == "baidu") {
                            showClientDetail(
                                    AppSettings2.getInstance().getStringPref(BaiduHelper.clientIdKey, null),
                                    AppSettings2.getInstance().getStringPref(BaiduHelper.clientSecretKey, null),
                                    AppSettings2.getInstance().getStringPref(BaiduHelper.callbackUrlKey, null));
                        } else {
                            hideClientDetail();
                        }
                    }
                }));
            }
        }

        this.menu.setItems(items);
    }

    /**
     * Looks the inputs up again and clears earlier error text every time it runs, so an error from
     * a failed validation is gone when the type is picked again.
     */
    private void showClientDetail(String clientId, String clientSecret, String callbackUrl) {
        this.contentView.findViewById(R.id.client_detail_layout).setVisibility(View.VISIBLE);

        this.clientIdInput = (FVEditInput) this.contentView.findViewById(R.id.client_id);
        this.clientIdInput.setErrorText(null);
        clientIdInput.setLabelColor(ResourceUtil.getColor2(R.color.text_edit_text_title_focused));
        clientIdInput.setLineColorDefResourceId(R.drawable.dialog_input_bg_click);
        this.clientIdInput.setInputName(ResourceUtil.getString(StringIds.client_id));
        this.clientIdInput.setInputValue(clientId);
        this.clientIdInput.setInputTextSize(1, 14);
        // The hint joins three strings with single spaces; the same hint is set on all three
        // inputs.
        this.clientIdInput.setHint(this.mContext.getString(StringIds.customize) + " " + this.mContext.getString(StringIds.colon) + " " + this.mContext.getString(StringIds.null_by_default));

        this.clientSecretInput = (FVEditInput) this.contentView.findViewById(R.id.client_secret);
        this.clientSecretInput.setErrorText(null);
        clientSecretInput.setLineColorDefResourceId(R.drawable.dialog_input_bg_click);
        clientSecretInput.setLabelColor(ResourceUtil.getColor2(R.color.text_edit_text_title_focused));
        this.clientSecretInput.setInputName(ResourceUtil.getString(StringIds.client_secret));
        this.clientSecretInput.setInputValue(clientSecret);
        this.clientSecretInput.setInputTextSize(1, 14);
        this.clientSecretInput.setHint(this.mContext.getString(StringIds.customize) + " " + this.mContext.getString(StringIds.colon) + " " + this.mContext.getString(StringIds.null_by_default));

        this.callbackUrlInput = (FVEditInput) this.contentView.findViewById(R.id.callback_url);
        this.callbackUrlInput.setErrorText(null);
        callbackUrlInput.setLineColorDefResourceId(R.drawable.dialog_input_bg_click);
        callbackUrlInput.setLabelColor(ResourceUtil.getColor2(R.color.text_edit_text_title_focused));
        this.callbackUrlInput.setInputName(ResourceUtil.getString(StringIds.authorization_callback_url));
        this.callbackUrlInput.setInputValue(callbackUrl);
        this.callbackUrlInput.setInputTextSize(1, 14);
        this.callbackUrlInput.setHint(this.mContext.getString(StringIds.customize) + " " + this.mContext.getString(StringIds.colon) + " " + this.mContext.getString(StringIds.null_by_default));
    }

    /**
     * Returns true unless the type is baidu and at least one credential is filled; in that case
     * all three become required. Each empty field gets its own error. For example, with the id
     * filled and the secret and URL empty, both get errors and the result is false. The type check
     * runs first, so the getters, which read inputs created only for baidu, are not reached for
     * other types.
     */
    public boolean validateInput() {
        if (this.netdiskType == "baidu" && (!TextUtils.isEmpty(getClientId()) || !TextUtils.isEmpty(getClientSecret()) || !TextUtils.isEmpty(getCallbackUrl()))) {
            boolean valid = true;
            if (TextUtils.isEmpty(getClientId())) {
                this.clientIdInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
                valid = false;
            }
            if (TextUtils.isEmpty(getClientSecret())) {
                this.clientSecretInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
                valid = false;
            }
            if (TextUtils.isEmpty(getCallbackUrl())) {
                this.callbackUrlInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
                return false;
            }
            return valid;
        }
        return true;
    }

    public String getCallbackUrl() {
        return this.callbackUrlInput.getInputValue();
    }

    public String getClientId() {
        return this.clientIdInput.getInputValue();
    }

    public String getClientSecret() {
        return this.clientSecretInput.getInputValue();
    }

    /**
     * Returns the name with surrounding whitespace trimmed, or null when nothing but whitespace
     * was entered.
     */
    public String getNetdiskName() {
        String text = this.nameEdit.getText().toString();
        if (text != null) {
            String trimmed = text.trim();
            if (!AndroidUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return null;
    }

    public String getNetdiskType() {
        return this.netdiskType;
    }
}
