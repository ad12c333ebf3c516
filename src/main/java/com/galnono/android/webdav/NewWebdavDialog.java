/*
 * A dialog for adding or editing a WebDAV server entry. init inflates the form and checks the
 * name, host and port inputs when they lose focus. It fixes several fields when isYandex is set.
 * If editServerPath resolves to a stored config, init fills the form from it and keeps that config
 * in editCfg. getInput turns the fields into a new WebdavConfig, and editCfg links the result to
 * the entry being edited by reusing its display key and password. getInput parses the port with
 * Integer.parseInt, so validInput has to pass before it is called.
 */
package com.galnono.android.webdav;

import android.view.LayoutInflater;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import callback.DataChangedListener;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.dialog.input.FVEditInput;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NewWebdavDialog extends StandardDialog {
    FVEditInput nameInput;
    FVEditInput portInput;
    ProgressBar loadProgress;

    FVEditInput hostInput;
    FVEditInput homeInput;
    FVEditInput userInput;
    FVEditInput passwordInput;
    FVCheckboxInput useHttps;
    private static final int ID_NAME = 1;
    private static final int ID_HOST = 2;
    private static final int ID_PORT = 3;
    /**
     * isYandex hides the host, port, HTTPS and home inputs and fixes their values; getInput also
     * copies it into the result.
     */
    boolean isYandex = false;

    String editServerPath = null;
    String name = null;

    /**
     * Each input carries one of the ID_ tags set in init, and the matching check runs when it
     * loses focus. Views without a tag are ignored.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                Object tag = v.getTag();
                if (tag != null) {
                    int tagI = (Integer) tag;
                    if (tagI == ID_NAME) {
                        validName();
                    } else if (tagI == ID_HOST) {
                        validHost();
                    } else if (tagI == ID_PORT) {
                        validPort();
                    }
                }
            }
        }
    };

    public NewWebdavDialog(Context context, String title, String editServerPath,
                           boolean isYandex, String name, TaskContext lifeController) {
        super(context, title, lifeController);
        this.editServerPath = editServerPath;
        this.isYandex = isYandex;
        this.name = name;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        View root = inflater.inflate(R.layout.new_webdav_client, null);
        setBodyView(root);

        nameInput = root.findViewById(R.id.webdav_client_dlg_name);
        portInput = root.findViewById(R.id.webdav_client_dlg_port);
        userInput = root.findViewById(R.id.webdav_client_dlg_user);
        hostInput = root.findViewById(R.id.webdav_client_dlg_host);
        passwordInput = root.findViewById(R.id.webdav_client_dlg_password);
        homeInput = root.findViewById(R.id.webdav_client_dlg_homedir);
        loadProgress = root.findViewById(R.id.load_progress);
        useHttps = root.findViewById(R.id.webdav_client_dlg_use_https);


        // Changing the HTTPS box overwrites the port with that scheme's default, so a custom port
        // typed earlier is lost.
        useHttps.setOnCheckListener(new DataChangedListener() {
            @Override
            public void onDataChanged(Object sender, Object oldValue, Object newValue) {
                if ((boolean) newValue) {
                    portInput.setInputValue("443");
                } else {
                    portInput.setInputValue("80");
                }
            }
        });
        nameInput.setTag(ID_NAME);
        nameInput.setFocusChangeListener(focusChangeListener);
        hostInput.setTag(ID_HOST);
        hostInput.setFocusChangeListener(focusChangeListener);
        portInput.setTag(ID_PORT);
        portInput.setFocusChangeListener(focusChangeListener);
        // 80 matches the unchecked HTTPS box; the isYandex and edit branches below may overwrite
        // it.
        portInput.setInputValue("80");

        showProgress(false);

        if (isYandex) {
            hostInput.setVisibility(View.GONE);
            useHttps.setVisibility(View.GONE);
            portInput.setVisibility(View.GONE);
            homeInput.setVisibility(View.GONE);

            hostInput.setInputValue("webdav.yandex.com");
            homeInput.setInputValue("");

            useHttps.setChecked(true);
            portInput.setInputValue("443");
        }

        WebdavConfig cfg;
        // The edit branch runs after the isYandex defaults, so a stored config's values override
        // them. The assignment inside the condition sets cfg only when the path is not empty.
        if (!AndroidUtils.isEmpty(editServerPath) && (cfg = WebdavConfig.getCfg(editServerPath)) != null) {
            editCfg = cfg;
            nameInput.setInputValue(editCfg.showName);
            hostInput.setInputValue(editCfg.getHost());
            homeInput.setInputValue(editCfg.homeDir);
            useHttps.setChecked(editCfg.https);
            portInput.setInputValue(editCfg.getPort() + "");
            userInput.setInputValue(editCfg.user);
            // The stored password is not put into the form. The masked text goes in instead, and
            // getInput maps that exact text back to editCfg.password.
            passwordInput.setInputValue("******");
        }
        // A non-empty name argument overrides the stored showName.
        if (!AndroidUtils.isEmpty(name)) {
            nameInput.setInputValue(name);
        }

        nameInput.requestFocus();

    }

    /**
     * editCfg stays null when adding. When editing it is the object returned from the WebdavConfig
     * cache, which validName compares by identity.
     */
    WebdavConfig editCfg=null;
    private boolean validHost() {
        if (AndroidUtils.isEmpty(hostInput.getInputValue())) {
            hostInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }
        return true;
    }

    private boolean validName() {
        List<WebdavConfig> cfgs = WebdavConfig.getConfigs();

        String n = nameInput.getInputValue();
        if (AndroidUtils.isEmpty(n)) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        // With no stored configs, any non-empty name is accepted and the error text is cleared.
        if (cfgs == null || cfgs.size() == 0) {
            nameInput.setErrorText("");
            return true;
        }

        // Names are compared ignoring case. A match on the entry being edited (the same object) is
        // allowed, so an edited entry can keep its own name.
        for (int i = 0; i < cfgs.size(); i++) {
            if (n.equalsIgnoreCase(cfgs.get(i).showName)) {
                // edit current cfg
                if (editCfg == cfgs.get(i)) {

                } else {
                    nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean validPort() {
        String p = portInput.getInputValue();
        if (AndroidUtils.isEmpty(p)) {
            portInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        int port = 0;
        try {
            port = Integer.parseInt(p);
        } catch (Exception e) {

        }

        // Accepts 1 to 65535. Text that does not parse leaves port at 0, so it fails.
        if (port > 0 && port <= 65535)
            return true;
        portInput.setErrorText(ResourceUtil.getString(StringResources.port_error));
        return false;
    }

    public WebdavConfig getInput() {
        WebdavConfig cfg = new WebdavConfig();

        String url = hostInput.getInputValue();

        // parseInt throws on an empty or non-numeric port, so validPort must have passed first.
        cfg.port = Integer.parseInt(portInput.getInputValue());
        cfg.https = useHttps.isChecked();

        cfg.user = userInput.getInputValue();
        cfg.password = passwordInput.getInputValue();
        // If the masked text is left unchanged during an edit, the stored password is kept. When
        // adding, editCfg is null and the text is saved exactly as typed.
        if ("******".equals(cfg.password) && editCfg != null) {
            cfg.password = editCfg.password;
        }

        int idx1;
        int urlpos = 0;
        boolean hasScheme = false;
        if (url.startsWith("webdav://")) {
            hasScheme = true;
            urlpos = 9;
        } else if (url.startsWith("http://")) {
            hasScheme = true;
            urlpos = 7;
        } else if (url.startsWith("https://")) {
            hasScheme = true;
            cfg.https = true;
            urlpos = 8;
        }

        if (hasScheme) {
            idx1 = url.indexOf("/", urlpos);
            if (idx1 < 0) {
                cfg.host = url.substring(urlpos);
            } else {
                cfg.host = url.substring(urlpos, idx1);
                cfg.homeDir = url.substring(idx1 + 1);
            }
        } else {
            // Without a scheme, the first slash splits the host from the home path. For example,
            // "srv/a/b" gives host "srv" and homeDir "a/b".
            idx1 = url.indexOf("/");
            if (idx1 < 0) {
                cfg.host = url;
            } else {
                cfg.host = url.substring(0, idx1);
                cfg.homeDir = url.substring(idx1 + 1);
            }
        }


        if (cfg.homeDir == null)
            cfg.homeDir = "";

        // A non-empty home input replaces any path taken from the host field.
        String home = homeInput.getInputValue();
        if (!AndroidUtils.isEmpty(home)) {
            cfg.homeDir = home;
        }

        // Only one trailing slash is removed, so "a/b//" becomes "a/b/".
        if (cfg.homeDir.endsWith("/")) {
            cfg.homeDir = cfg.homeDir.substring(0, cfg.homeDir.length() - 1);
        }
        cfg.display = cfg.host + "_" + System.currentTimeMillis();

        if (editCfg != null) {
            cfg.display = editCfg.display;
        }

        cfg.showName = nameInput.getInputValue();
        cfg.isYandex = isYandex;
        return cfg;
    }

    public void showProgress(boolean show) {
        loadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean validInput() {
        // The checks run in the order name, host, port and stop at the first failure, so only that
        // field shows an error.
        return validName() && validHost() && validPort();
    }
}
