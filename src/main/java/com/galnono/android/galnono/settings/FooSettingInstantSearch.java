/*
 * Builds a settings panel with a quick search toggle and a default search engine row. `initViews`
 * wires the views once. Tapping the toggle row flips the stored `quick_search` value by calling
 * `setChecked`, and the check listener writes the preference. The engine row opens a chooser
 * through `SearchManager`; on selection it shows the engine name and records its raw name with
 * `RealTimeSearchEngine`. The engine row is hidden at the end of `initViews`.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.model.FloatWindowManager;
import app.realtime.search.RealTimeSearchEngine;
import app.util2.ResourceUtil;

public class FooSettingInstantSearch extends AccessibilityWarningView {

    private FVPrefItem quickSearchItem;
    private FVPrefItem defaultEngineItem;

    /**
     * Set on the first `initViews` call, so later calls return early and do not attach the
     * listeners a second time.
     */
    private boolean initialized = false;

    public FooSettingInstantSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void chooseDefaultEngine() {
        // After a pick, the row shows the bare engine name, not the `setting_current` formatted
        // text that `initViews` uses.
        SearchManager.getInstance().showEngineChooser(getContext(), new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine engine) {
                defaultEngineItem.setDescText(engine.getName());
                RealTimeSearchEngine.setDefaultEngine(engine.getRawName());
            }
        }, FloatWindowManager.getUICreatorOf(this), null, false);
    }

    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;
        // In Android, passing a null listener still makes the panel clickable, so taps on empty
        // areas are consumed here and do not reach views underneath.
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The inherited `refresh` runs before `quickSearchItem` and `defaultEngineItem` are
        // assigned.
        refresh();

        quickSearchItem = (FVPrefItem) findViewById(R.id.set_quick_search);
        quickSearchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener is the only code here that writes `quick_search`.
                AppSettings2.getInstance().setBooleanPref("quick_search", isChecked);
            }
        });

        quickSearchItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state comes from the stored preference, not the widget, with false when
                // nothing is stored. This handler writes nothing itself, so storage changes only
                // if `setChecked` reaches the check listener above.
                boolean newV = !AppSettings2.getInstance().getBoolean("quick_search", false);
                quickSearchItem.setChecked(newV);
            }
        });

        defaultEngineItem = (FVPrefItem) findViewById(R.id.set_default_engine);
        // Shows the current default provider, looked up from `RealTimeSearchEngine`'s default key
        // and formatted with `setting_current`.
        defaultEngineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current,
                RealTimeSearchEngine.getProviderName(RealTimeSearchEngine.getDefaultKey())));
        defaultEngineItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDefaultEngine();
            }
        });

        boolean search = AppSettings2.getInstance().getBoolean("quick_search", false);
        // The engine row is hidden whatever the toggle state is, so `chooseDefaultEngine` can only
        // run if the row is made visible later.
        defaultEngineItem.setVisibility(View.GONE);
        // Runs after the check listener is attached, so if it fires, it writes back the same value
        // it just read.
        quickSearchItem.setChecked(search);
    }

}
