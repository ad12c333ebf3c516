/*
 * Edits the ad whitelist: a list of rule patterns read live from AdWhitelistRules, with an add
 * icon, rows that open an editor when tapped, and a remove icon per row. Every change goes through
 * AdWhitelistRules and is followed by notifyDataSetChanged, so the adapter rereads the count and
 * the patterns. showEditDialog serves both adding and editing, choosing by whether a rule exists
 * at the given position.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.config.AdWhitelistRules;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class FooAdWhitelistSetting extends FooInternalUI {
    private RecyclerView recyclerView = null;
    RecyclerView.Adapter adapter;

    public FooAdWhitelistSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * There is no once-only guard here, so each call builds a new adapter and new listeners.
     */
    public void init() {
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(backClick);

        recyclerView = findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);

        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // The count and the rows come straight from the active rules; the adapter keeps no
                // copy.
                return AdWhitelistRules.getActiveRules().size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                WhiteListItemHolder holder1 = (WhiteListItemHolder) holder;
                AdWhitelistRules rule = AdWhitelistRules.getActiveRule(position);
                // A position without a rule is shown as an empty row.
                String pattern = rule != null ? rule.pattern : "";

                holder1.text.setText(pattern);
                // Positions are kept as tags, and the rebind after each change renumbers them.
                holder1.itemView.setTag(position);
                holder1.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        showEditDialog(pos);
                    }
                });
                holder1.removeIcon.setTag(position);
                holder1.removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the rule at the tagged position, then rebinds every row so the
                        // later tags shift down.
                        AdWhitelistRules.removeRule((int)v.getTag());
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new WhiteListItemHolder(ThemeLayoutInflater.from(context).inflate(R.layout.foo_web_ad_whitelist_item, parent, false));
            }
        };
        recyclerView.setAdapter(adapter);

        findViewById(R.id.icon_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes -1 as the position, which showEditDialog treats as an add when no rule is
                // returned for it.
                showEditDialog(-1);
            }
        });

    }

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button id is handled; any other id does nothing.
            switch (v.getId()) {
                case R.id.title_bar_back:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * An existing rule at a deleted index can't be edited: a toast is shown and no dialog opens.
     * With a rule, the dialog gets the edit title and starts with that rule's pattern. Without
     * one, it gets the add title and an empty field.
     */
    public void showEditDialog(final int pos) {
        final AdWhitelistRules rule = AdWhitelistRules.getActiveRule(pos);
        if (rule != null && AdWhitelistRules.isDeletedIndex(pos)) {
            ToastUtils.show(ResourceUtil.getString(R.string.ad_whitelist_cant_edit), Toast.LENGTH_LONG);
            return;
        }

        String title = ResourceUtil.getString(rule == null ? R.string.action_add : R.string.action_edit);
        final EditTextDialog dialog = new EditTextDialog(FooApp.context, title, rule == null ? "": rule.pattern, FloatWindowManager.getUICreatorOf(this));

        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = dialog.getText();
                // Empty input shows a toast and returns before dismiss, so the dialog stays open
                // for correction.
                if (AndroidUtils.isEmpty(text)) {
                    ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }
                // With an existing rule the pattern at pos is replaced; otherwise a new rule is
                // added.
                if (rule != null) {
                    AdWhitelistRules.updateRule(pos, text);
                } else {
                    AdWhitelistRules.addRule(text);
                }
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static class WhiteListItemHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView removeIcon;

        public WhiteListItemHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.item_txt);
            removeIcon = itemView.findViewById(R.id.iv_item_action);
            // Each row's action icon is set to the close drawable.
            removeIcon.setImageResource(R.drawable.toolbar_close);
        }
    }

}
