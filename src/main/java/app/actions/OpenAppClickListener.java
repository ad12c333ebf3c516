package app.actions;

import android.view.View;

import com.galnono.android.FooApp;

/**
 * Opens the "app" plugin with no extra data.
 */
class OpenAppClickListener implements View.OnClickListener {
    final AppPluginView pluginView;

    OpenAppClickListener(AppPluginView pluginView) {
        this.pluginView = pluginView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        FooApp.WebWidgetHelper.openPlugin("app", null);
    }
}
