/*
 * Builds the home-screen tile for the app plugin. It inflates once and shows placeholder counts.
 * It wires the two halves to open installed apps or apk files. It then triggers a background count
 * load whose results flow through the arrays shared with its creator.
 */
package app.actions;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;

import app.talretro.TalreTroViewHelper;
import app.theme.ThemeLayoutInflater;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

class AppPluginView implements TalreTroViewHelper.PluginItemView {
    final AppPlugin appPlugin;
    final TextView[] views;
    final int[] counts;
    View itemView;

    AppPluginView(AppPlugin appPlugin, TextView[] arr, int[] iArr) {
        this.appPlugin = appPlugin;
        this.views = arr;
        this.counts = iArr;
    }

    @Override // app.talretro.TalreTroViewHelper.PluginItemView
    public FrameLayout.LayoutParams getItemLayoutParams() {
        return null;
    }

    @Override // app.talretro.TalreTroViewHelper.PluginItemView
    public void load(TypedMap data) {
        // The data argument is ignored, and counting is posted to the work handler rather than run
        // here.
        FooApp.workHandler.post(new CountLoaderTask(this));
    }

    @Override // app.talretro.TalreTroViewHelper.PluginItemView
    public View getView() {
        if (this.itemView == null) {
            this.itemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_app_plugin_item, null);
            TextView[] textViewArr = this.views;
            textViewArr[0] = (TextView) this.itemView.findViewById(R.id.tv_app_num);
            textViewArr[1] = (TextView) this.itemView.findViewById(R.id.tv_apk_num);
            // These placeholders stay until CountLoaderTask finds counts that differ from the
            // stored ones.
            this.views[0].setText("N/A");
            this.views[1].setText("N/A");
            this.itemView.findViewById(R.id.v_app).setOnClickListener(new OpenAppClickListener(this));
            this.itemView.findViewById(R.id.v_apk).setOnClickListener(new OpenApkClickListener(this));
            // Runs only on first inflation, to fill in the real counts.
            load(null);
        }
        return this.itemView;
    }
}
