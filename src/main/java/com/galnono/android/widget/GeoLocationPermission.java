/*
 * Handles the user's answer to the in-page geolocation prompt. The "remember" checkbox is read
 * first. A yes on API 23 or later, checked against either version value, asks for the runtime
 * permission through a dialog and hands the result to GeoPermissionResult. A yes on an older
 * version is granted at once, and a no is denied at once. The prompt reference is cleared at the
 * end.
 */
package com.galnono.android.widget;

import android.os.Build;
import app.util2.ResourceUtil;

import app.util2.AndroidVersion;

class GeoLocationPermission implements callback.DataCallback {
	final ChromeClient chromeClient;
	final android.webkit.GeolocationPermissions.Callback callback;
	final String origin;
	GeoLocationPermission(ChromeClient chromeClient, android.webkit.GeolocationPermissions.Callback callback, String origin) {
		this.chromeClient = chromeClient;
		this.callback = callback;
		this.origin = origin;
	}

	@Override
	public void onData(Object key, Object value) {
		// The checkbox is read before geoPrompt is set to null below.
		final boolean remember = chromeClient.geoPrompt.isChecked();
		if ((boolean) value == true) {
			if (com.galnono.android.StoragePaths.appVersion >= 23 || app.util2.AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
				app.model.FloatWindow w = app.model.FloatWindowManager.getWindowOf(chromeClient.webWidget);
				app.model.TaskContext context = w == null ? null : w.getUICreator();
				// The widget's own geoMessage is shown when it is set; otherwise the message is
				// the web-site string and the geo-request string joined by the separator.
				app.permission2.PermissionManager.getInstance().requestWithDialog(1, chromeClient.webWidget.geoMessage == null ? ResourceUtil.getString(app.util2.StringResources.web_site) + com.galnono.android.StoragePaths.separator + ResourceUtil.getString(app.util2.StringResources.request_geo_permission) : chromeClient.webWidget.geoMessage, context , new GeoPermissionResult(this, remember), true);
			} else {
				callback.invoke(origin, true, remember);
			}
		} else {
			callback.invoke(origin, false, remember);
		}
		chromeClient.geoPrompt = null;
	}
}
