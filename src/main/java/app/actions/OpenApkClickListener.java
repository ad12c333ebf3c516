package app.actions;

import android.view.View;

import com.galnono.android.FooApp;

import app.util2.TypedMap;

class OpenApkClickListener implements View.OnClickListener {
    final AppPluginView pluginView;

    OpenApkClickListener(AppPluginView pluginView) {
        this.pluginView = pluginView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        TypedMap data = new TypedMap();
        data.putValue("url", "apk://");
        FooApp.WebWidgetHelper.openPlugin("app", data);
    }
}
