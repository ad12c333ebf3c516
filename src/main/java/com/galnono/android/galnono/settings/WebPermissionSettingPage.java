/*
 * Rule page that works in two modes. Mode 2 lists the WebView geolocation origins with their
 * allowed state; any other mode lists WebStartAppRule entries. The header item shows and changes a
 * three-choice default stored under "web_location_mode" or "web_start_app_mode". In mode 2 the
 * list is filled asynchronously: the origins are sorted, each origin's allowed flag is queried,
 * and both lists are published when the callback for the last index arrives. Rows can be deleted,
 * but only rule-mode rows open an edit dialog, and the add button is hidden.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.config.WebStartAppRule;
import app.model.FloatWindowManager;
import app.picker.ZipCompressDialog2;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WebPermissionSettingPage extends FooInternalUI {

    private RecyclerView recyclerView = null;
    RecyclerView.Adapter adapter;
    FVPrefItem modeItem;
    /**
     * Set by the constructor; 2 selects the geolocation list and any other value the start-app
     * rules.
     */
    private int mode = 1;

    /**
     * Parallel lists indexed alike: origins holds origin strings and allowedFlags their Boolean
     * permission. Both stay null until loading finishes.
     */
    ArrayList origins = null;
    ArrayList allowedFlags = null;

    public WebPermissionSettingPage(Context context, int mode) {
        super(context);
        this.mode = mode;
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_bar_back) {
                dismiss();
            } else if (id == R.id.v_setting_global_web_ask_setting) {
                chooseMode();
            }
        }
    };

    private void setWebAppOpenModeText(String key) {
        // This local mode is the stored preference, with 1 as its default; it is not the page
        // mode.
        int mode = AppSettings2.getInstance().getIntPref(key, 1);
        modeItem.setDescText(WebStartAppRule.getModeText(mode));
    }

    public void initView() {
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(clickListener);

        modeItem = (FVPrefItem) findViewById(R.id.v_setting_global_web_ask_setting);
        modeItem.setOnClickListener(clickListener);

        setWebAppOpenModeText(mode == 2 ? "web_location_mode" : "web_start_app_mode");

        recyclerView = findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);
        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                if (mode == 2) {
                    // Before the origins load, the list shows no rows.
                    return origins == null ? 0 : origins.size();
                }
                return WebStartAppRule.getAllRules().size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                FooWhiteListUI.AppViewHolder appViewHolder = (FooWhiteListUI.AppViewHolder) holder;
                appViewHolder.divider.setVisibility(View.INVISIBLE);
                appViewHolder.icon.setVisibility(View.GONE);
                appViewHolder.modeIcon.setVisibility(View.GONE);
                appViewHolder.fullscreenModeIcon.setVisibility(View.GONE);

                String title;
                String mode;
                // Qualified because the local String mode hides the field.
                if (WebPermissionSettingPage.this.mode == 2) {
                    title = (String) WebPermissionSettingPage.this.origins.get(position);
                    boolean allowed = (Boolean)allowedFlags.get(position);
                    // An allowed origin maps to mode 0 and any other to mode 2. These are the
                    // indices chooseMode stores for its first and third choices, grant and deny.
                    mode = WebStartAppRule.getModeText(allowed ? 0 : 2);
                } else {
                    WebStartAppRule rule = WebStartAppRule.getRule(position);
                    title = rule != null ? rule.pattern : "";
                    // A missing rule is shown with mode 1, the same default used for the
                    // preference.
                    mode = WebStartAppRule.getModeText(rule == null ? 1 : rule.mode);
                }


                appViewHolder.title.setText(title);
                appViewHolder.descMode.setText(mode);
                appViewHolder.descFullscreenMode.setVisibility(View.GONE);
                appViewHolder.itemView.setTag(position);
                appViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        // Geolocation rows cannot be edited, only deleted.
                        if (WebPermissionSettingPage.this.mode == 2) {
                            return;
                        }
                        editOrigin(pos);
                    }
                });
                appViewHolder.actionIcon.setTag(position);
                appViewHolder.actionIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        if (WebPermissionSettingPage.this.mode == 2) {
                            // Removes from both lists at the same index to keep them aligned, then
                            // clears the stored permission for that origin.
                            String origin = (String)origins.remove(pos);
                            allowedFlags.remove(pos);
                            GeolocationPermissions.getInstance().clear(origin);
                        } else {
                            WebStartAppRule.removeRule(pos);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new FooWhiteListUI.AppViewHolder(ThemeLayoutInflater.from(context).inflate(R.layout.foo_white_list_app_item, parent, false));
            }
        };
        recyclerView.setAdapter(adapter);

        TextView titleTextView = (TextView) findViewById(R.id.title_bar_txt_title);
        if (mode == 2) {
            titleTextView.setText(R.string.location);
        }

        View add = findViewById(R.id.icon_add);
        add.setVisibility(View.GONE);

        if (mode == 2) {
            GeolocationPermissions.getInstance().getOrigins(new ValueCallback<Set<String>>() {
                @Override
                public void onReceiveValue(Set<String> set) {
                    // The new lists are built in locals and stored in the fields only once loading
                    // completes.
                    ArrayList origins = new ArrayList();
                    ArrayList flags = new ArrayList();
                    origins.addAll(set);
                    Collections.sort(origins);
                    for (int i = 0; i < origins.size(); i++) {
                        // A placeholder that gives the async callback an index to set; an empty
                        // set skips the loop, so the fields stay null.
                        flags.add(false);
                        // A fixed copy of i for use inside the anonymous callback.
                        int finalI = i;
                        GeolocationPermissions.getInstance().getAllowed((String) origins.get(i), new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean allow) {
                                flags.set(finalI, allow);
                                // Publishes when the callback for the last index runs, then
                                // refreshes the list.
                                if (finalI == origins.size() - 1) {
                                    WebPermissionSettingPage.this.origins = origins;
                                    WebPermissionSettingPage.this.allowedFlags = flags;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void editOrigin(int pos) {
        WebStartAppRule rule = WebStartAppRule.getRule(pos);
        int actionStr = R.string.action_edit;
        String actionName = ResourceUtil.getString(actionStr);
        // Reads rule.pattern and rule.mode directly; this is only reached from rule-mode rows,
        // whose positions come from WebStartAppRule.
        ZipCompressDialog2 dialog = new ZipCompressDialog2(FooApp.context, actionName, rule.pattern, rule.mode, FloatWindowManager.getUICreatorOf(this));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialog.validateInput()) {
                    return;
                }

                // Stores the edited pattern and the selected mode into the rule at pos.
                WebStartAppRule.updateRule(pos, dialog.getFileName(), dialog.getSelectedType());
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void chooseMode() {
        ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(this));
        List<String> items = new ArrayList<>();
        items.add(ResourceUtil.getString(R.string.button_grant));
        items.add(ResourceUtil.getString(R.string.button_ask));
        items.add(ResourceUtil.getString(R.string.button_deny));

        String key = mode == 2 ? "web_location_mode" : "web_start_app_mode";
        // This local holds the stored choice, which preselects the item; the default 1 is the
        // middle item, ask.
        int mode = AppSettings2.getInstance().getIntPref(key, 1);
        dialog.setSingleChoiceItems(items, mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                // Uses the page's mode field because the local mode here holds the preference
                // value. which is stored as 0 grant, 1 ask or 2 deny.
                String key = WebPermissionSettingPage.this.mode == 2 ? "web_location_mode" : "web_start_app_mode";
                AppSettings2.getInstance().setIntPref(key, which);
                setWebAppOpenModeText(key);
            }
        });
        dialog.show();
    }
}
