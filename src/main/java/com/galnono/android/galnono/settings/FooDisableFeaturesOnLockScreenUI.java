/*
 * Lists twelve app features, each with an on/off flag stored in AppSettings2 under an "lse_" key
 * that defaults to on. init builds parallel label, key and flag arrays once and hands them to
 * FeatureListAdapter. FeatureItemClickListener flips a flag, saves it, and refreshes through this
 * screen's adapter field. Rows whose flag is off are drawn at dimAlpha.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

public class FooDisableFeaturesOnLockScreenUI extends FooInternalUI {
    /**
     * Alpha for rows whose flag is off; rows that are on use 1.0.
     */
    final float dimAlpha = 0.4f;

    private RecyclerView recyclerView = null;
    RecyclerView.Adapter adapter;

    private boolean initialized = false;
    private Context uiContext;

    public FooDisableFeaturesOnLockScreenUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiContext = context;
    }

    /**
     * Gives FeatureListAdapter this screen's private context for building rows.
     */
    static Context contextOf(FooDisableFeaturesOnLockScreenUI ui) {
        return ui.uiContext;
    }

    public void init() {
        if (initialized)
            return;

        initialized = true;

        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.setting_disable_feature);
        TextView tv1 = (TextView) findViewById(R.id.tv_title2);
        tv1.setText(R.string.setting_disable_feature_hint);

        // labels and keys are matched by index, so a new feature must be added to both at the same
        // place. For example, the smash label pairs with "lse_game".
        String[] labels = {
            ResourceUtil.getString(R.string.history),
            ResourceUtil.getString(R.string.favorite),
            ResourceUtil.getString(R.string.file),
            ResourceUtil.getString(R.string.music_plugin_name),
            ResourceUtil.getString(R.string.video_plugin_name),
            ResourceUtil.getString(R.string.picture_plugin_name),
            ResourceUtil.getString(R.string.app_plugin_name),
            ResourceUtil.getString(R.string.document_plugin_name),
            ResourceUtil.getString(R.string.smash_plugin_name),
            ResourceUtil.getString(R.string.honors),
            ResourceUtil.getString(R.string.menu_setting),
            ResourceUtil.getString(R.string.account)
        };
        String[] keys = {
            "lse_history", "lse_favorite", "lse_file", "lse_music", "lse_video", "lse_pic", "lse_app",
                "lse_document", "lse_game", "lse_honors", "lse_setting", "lse_account"
        };
        // A key that was never stored counts as true, so every feature starts enabled.
        boolean[] enabled = new boolean[labels.length];
        for(int i = 0; i < labels.length; i++) {
            enabled[i] = AppSettings2.getInstance().getBoolean(keys[i], true);
        }

        recyclerView = findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(uiContext));
        // FeatureItemClickListener refreshes through this adapter field, so the field must hold
        // this adapter.
        adapter = new FeatureListAdapter(this, labels, enabled, keys);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Wraps the row's TextView so the adapter can set its label.
     */
    class FeatureViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public FeatureViewHolder(TextView view) {
            super(view);
            label = view;
        }
    }

}
