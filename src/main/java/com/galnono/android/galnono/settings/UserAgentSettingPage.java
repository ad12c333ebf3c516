/*
 * Settings page for the web user agent. A header item picks the global user agent, and a list
 * shows WebUaRule pattern entries that can be added, edited or removed. initView must run after
 * inflation to wire the views and build the adapter. The adapter reads WebUaRule's rules on every
 * call, so each change to them is followed by notifyDataSetChanged. Choosing a user agent stores
 * its index under "webUserAgentIdx" and passes its name to the web widget helper. Removing the
 * selected type from the dialog resets that index to 1.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.config.UserAgentDialog;
import app.config.UserAgentStore;
import app.config.WebUaRule;
import app.model.FloatWindowManager;
import app.picker.ZipCompressDialog;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.TypedMap;

public class UserAgentSettingPage extends FooInternalUI {

    private RecyclerView recyclerView = null;
    RecyclerView.Adapter adapter;
    FVPrefItem userAgentItem;
    
    public UserAgentSettingPage(Context context) {
        super(context);
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id != R.id.title_bar_back) {
                if (id == R.id.v_setting_global_web_ask_setting) {
                    chooseUserAgent(new DataCallback() {
                        @Override
                        public void onData(Object data, Object data2) {
                            // chooseUserAgent passes the selected name as data and its type index
                            // as data2, so ua holds the name.
                            String ua = (String) data;

                            int type = (int) data2;

                            AppSettings2.getInstance().setIntPref("webUserAgentIdx", type);

                            TypedMap info = new TypedMap();
                            info.putValue("userAgentName", UserAgentStore.getName(type));
                            FooApp.WebWidgetHelper.setItemData(6, info);

                            // An empty name falls back to the generic description string.
                            if (AndroidUtils.isEmpty(ua)) {
                                userAgentItem.setDescText(ResourceUtil.getString(R.string.setting_web_user_agent_desc));
                            } else {
                                userAgentItem.setDescText(ua);
                            }
                        }
                    });
                }
            } else {
                dismiss();
            }
        }
    };

    public void initView() {
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(clickListener);

        String txt = ResourceUtil.getString(R.string.setting_web_user_agent);
        TextView titleTextView = (TextView) findViewById(R.id.title_bar_txt_title);
        titleTextView.setText(txt);

        userAgentItem = (FVPrefItem) findViewById(R.id.v_setting_global_web_ask_setting);
        userAgentItem.setOnClickListener(clickListener);
        userAgentItem.setTitleText(txt);
        userAgentItem.setDescText(UserAgentStore.getCurrentName());

        recyclerView = findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);
        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // Reads the live rule count, so the list follows any change made through
                // WebUaRule.
                return WebUaRule.getRules().size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // onCreateViewHolder only creates AppViewHolder instances, so this cast holds.
                FooWhiteListUI.AppViewHolder appViewHolder = (FooWhiteListUI.AppViewHolder) holder;
                appViewHolder.divider.setVisibility(View.INVISIBLE);
                appViewHolder.icon.setVisibility(View.GONE);
                appViewHolder.modeIcon.setVisibility(View.GONE);
                appViewHolder.fullscreenModeIcon.setVisibility(View.GONE);

                WebUaRule rule = WebUaRule.getRule(position);

                String title = rule != null ? rule.pattern : "";
                String mode = UserAgentStore.getName(rule.mode);

                appViewHolder.title.setText(title);
                appViewHolder.descMode.setText(mode);
                appViewHolder.descFullscreenMode.setVisibility(View.GONE);
                // The position is stored in the tag for the click handlers. A full
                // notifyDataSetChanged after each change rebinds every row, so the tags stay
                // current.
                appViewHolder.itemView.setTag(position);
                appViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        editUserAgent(pos);
                    }
                });
                appViewHolder.actionIcon.setTag(position);
                appViewHolder.actionIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        WebUaRule.removeRule(pos);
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

        View add = findViewById(R.id.icon_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editUserAgent uses add mode when WebUaRule.getRule returns no rule for the
                // position; -1 is the position passed for a new entry.
                editUserAgent(-1);
            }
        });
    }

    private void removeUserAgent(String name, String ua, int type) {
        // When the removed type is the current one, the selection falls back to index 1, the same
        // default used when the preference is unset. The header text is then refreshed.
        int curType = AppSettings2.getInstance().getIntPref("webUserAgentIdx", 1);
        if (curType == type) {
            AppSettings2.getInstance().setIntPref("webUserAgentIdx", 1);
            userAgentItem.setDescText(UserAgentStore.getCurrentName());
        }
        // The rules are updated for the removed type before the list is redrawn.
        WebUaRule.shiftModes(type);
        adapter.notifyDataSetChanged();
    }

    public void editUserAgent(int pos) {
        WebUaRule rule = WebUaRule.getRule(pos);
        // A null rule means add mode; otherwise the dialog edits the rule at pos.
        int actionStr = rule == null ? R.string.action_add : R.string.action_edit;
        String actionName = ResourceUtil.getString(actionStr);
        ZipCompressDialog dialog = new ZipCompressDialog(FooApp.context, actionName, rule, FloatWindowManager.getUICreatorOf(this));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failed validation the dialog stays open so the user can correct the input.
                if (!dialog.validate()) {
                    return;
                }

                // The dialog returns a type name, and it is stored as its index in UserAgentStore.
                int type = UserAgentStore.indexOfName(dialog.getType());
                if (rule != null) {
                    WebUaRule.updateRule(pos, dialog.getFilename(), type);
                } else {
                    WebUaRule.addRule(dialog.getFilename(), type);
                }
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // Removals made from within the edit dialog go through the same reset-and-shift path as
        // removals from the chooser.
        dialog.setTypeListener(new UserAgentDialog.UserAgentListener() {

            @Override
            public void onAdded(String name, String ua, int type) {}

            @Override
            public void onSelected(String name, String ua, int type) {}

            @Override
            public void onRemoved(String name, String ua, int type) {
                removeUserAgent(name, ua, type);
            }
        });

        dialog.show();
    }


    public void chooseUserAgent(DataCallback callback) {
        UserAgentDialog dlg = new UserAgentDialog(FloatWindowManager.getUICreatorOf(this),
                false, null);
        dlg.show(new UserAgentDialog.UserAgentListener() {

            @Override
            public void onAdded(String name, String ua, int type) {}

            // Forwards the selected name and type index to the caller; additions are ignored here.
            @Override
            public void onSelected(String name, String ua, int type) {
                callback.onData(name, type);
            }

            @Override
            public void onRemoved(String name, String ua, int type) {
                removeUserAgent(name, ua, type);
            }
        });
    }
}
