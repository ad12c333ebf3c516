/*
 * Collects the settings of one SMB connection in a dialog. The dialog starts blank or, when a
 * stored display name is given, is filled from the matching SmbConnection with the password shown
 * as a mask. Name and host are checked when their inputs lose focus, dispatched through tags set
 * in init, and again by validInput. buildConnection turns the current inputs into a new
 * SmbConnection without saving it, reusing the stored password and display name when editing.
 * showProgress, setSearchAction, setHost and setName let the caller drive the dialog after
 * construction.
 */
package app.smb;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;

import java.util.List;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SmbClientDialog extends StandardDialog {
    FVEditInput nameInput;
    FVEditInput hostInput;
    FVEditInput homeDirInput;
    FVEditInput domainInput;
    FVEditInput userInput;
    FVEditInput passwordInput;
    ProgressBar progressBar;
    String displayName = null;
    /**
     * Non-null only when editing; validName and buildConnection compare against it to skip the
     * entry's own name and to keep its stored password and key.
     */
    SmbConnection existingConnection = null;

    /**
     * Tags are Integer values set in init: 1 for the name input and 2 for the host input; untagged
     * inputs are ignored.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                Object tag = v.getTag();
                if (tag != null) {
                    int inputType = (Integer) tag;
                    if (inputType == 1) {
                        validName();
                    } else if (inputType == 2) {
                        validHost();
                    }
                }
            }
        }
    };

    public SmbClientDialog(Context context, String title, String displayName, TaskContext taskContext) {
        super(context, title, taskContext);
        this.displayName = displayName;
        // displayName must be assigned before init, which reads it to find the connection to edit.
        init(context);
    }

    private void init(Context context) {
        View contentView = ThemeLayoutInflater.from(context).inflate(R.layout.new_smb_client, null);
        setBodyView(contentView);
        nameInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_name);
        domainInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_domain);
        userInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_user);
        hostInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_host);
        passwordInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_password);
        homeDirInput = (FVEditInput) contentView.findViewById(R.id.smb_client_dlg_homedir);
        progressBar = (ProgressBar) contentView.findViewById(R.id.load_progress);
        nameInput.setTag(1);
        nameInput.setFocusChangeListener(focusListener);
        hostInput.setTag(2);
        hostInput.setFocusChangeListener(focusListener);
        // The bar starts hidden until the caller shows it.
        showProgress(false);
        if (!AndroidUtils.isEmpty(displayName)) {
            existingConnection = SmbConnection.findConnection(displayName);
            if (existingConnection != null) {
                nameInput.setInputValue(existingConnection.showName);
                hostInput.setInputValue(existingConnection.getHost());
                homeDirInput.setInputValue(existingConnection.homePath);
                userInput.setInputValue(existingConnection.user);
                domainInput.setInputValue(existingConnection.domain);
                // The real password is never put in the field; buildConnection swaps this mask
                // back for the stored password.
                passwordInput.setInputValue("******");
            }
        }
        nameInput.requestFocus();
        // Starts with no title action icon, text or listener; setSearchAction sets one later.
        setTitleActionIcon(0, null, null);
    }

    private boolean validHost() {
        if (AndroidUtils.isEmpty(hostInput.getInputValue())) {
            hostInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }
        return true;
    }

    private boolean validName() {
        List<SmbConnection> connections = SmbConnection.loadConnections();
        String name = nameInput.getInputValue();
        if (AndroidUtils.isEmpty(name)) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }
        // Matching is case-insensitive and skips the edited entry by identity. That works only
        // while findConnection and loadConnections hand out objects from the same cached list,
        // that is, while the cache has not been cleared in between.
        if (connections != null && connections.size() != 0) {
            for (int i = 0; i < connections.size(); i++) {
                if (name.equalsIgnoreCase(connections.get(i).showName)
                        && existingConnection != connections.get(i)) {
                    nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                    return false;
                }
            }
            // An empty error text clears a message left by an earlier failed check.
            nameInput.setErrorText("");
            return true;
        }
        nameInput.setErrorText("");
        return true;
    }

    public SmbConnection buildConnection() {
        SmbConnection connection = new SmbConnection();
        String host = hostInput.getInputValue();
        connection.user = userInput.getInputValue();
        connection.domain = domainInput.getInputValue();
        connection.password = passwordInput.getInputValue();
        // The mask is replaced only when editing; for a new connection a typed "******" is kept as
        // the password.
        if ("******".equals(connection.password) && existingConnection != null) {
            connection.password = existingConnection.password;
        }
        if (host.startsWith("smb://")) {
            int customSep = host.indexOf("/", 6);
            if (customSep < 0) {
                connection.host = host.substring(6);
            } else {
                connection.host = host.substring(6, customSep);
                connection.homePath = host.substring(customSep + 1);
            }
        } else {
            int customSep2 = host.indexOf("/");
            if (customSep2 < 0) {
                connection.host = host;
            } else {
                connection.host = host.substring(0, customSep2);
                connection.homePath = host.substring(customSep2 + 1);
            }
        }
        if (connection.homePath == null) {
            connection.homePath = "";
        }
        // A non-empty home directory input replaces any path taken from the host field.
        String customHomePath = homeDirInput.getInputValue();
        if (!AndroidUtils.isEmpty(customHomePath)) {
            connection.homePath = customHomePath;
        }
        // Only one trailing "/" is removed, so "share/docs/" becomes "share/docs" and then
        // "/share/docs" below.
        if (connection.homePath.endsWith("/")) {
            connection.homePath = connection.homePath.substring(0, connection.homePath.length() - 1);
        }
        // The home path keeps a leading "/", as loadConnections reads it back, so getHomeUrl opens it.
        if (!AndroidUtils.isEmpty(connection.homePath) && !connection.homePath.startsWith("/")) {
            connection.homePath = "/" + connection.homePath;
        }
        // A new connection gets a key made of the host, "_" and the current time in milliseconds.
        // An edited one keeps its old key, so findConnection still finds it under that name.
        connection.displayName = connection.host + "_" + System.currentTimeMillis();
        if (existingConnection != null) {
            connection.displayName = existingConnection.displayName;
        }
        connection.showName = nameInput.getInputValue();
        return connection;
    }

    public void setHost(String hostName) {
        hostInput.setInputValue(hostName);
    }

    public void setName(String showName) {
        nameInput.setInputValue(showName);
    }

    public void setSearchAction(View.OnClickListener clickListener) {
        setTitleActionIcon(R.drawable.toolbar_search, ResourceUtil.getString(StringResources.action_search), clickListener);
    }

    public void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Short-circuits: the host is only checked, and its error only shown, after the name passes.
     */
    public boolean validInput() {
        return validName() && validHost();
    }
}
