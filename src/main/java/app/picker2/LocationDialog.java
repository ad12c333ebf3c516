/*
 * Shows a dialog with a name field above a web view that loads a map of a given location.
 * showLocation converts the coordinates, chooses the map URL by locale, loads it, shows the dialog
 * and then focuses the name field; getName reads the entered name afterwards.
 */
package app.picker2;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.widget.FVWebWidget;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.LocaleUtils;
import app.util2.LocationHelper;
import app.util2.LogUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

import java.util.Locale;

import workflow3.LocationValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public class LocationDialog extends StandardDialog {
    FVEditInput nameInput;

    FVWebWidget webView;
    /**
     * Fetched from native code the first time a non-Chinese locale needs it, then kept for all
     * later dialogs.
     */
    private static String apiKey = null;

    public LocationDialog(String name, TaskContext tContext) {
        super(FooApp.context, name, tContext);
        initViews();
    }

    private void initViews() {
        View contentView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_name_location_dlg, null);
        setBodyView(contentView);
        nameInput = (FVEditInput) dialogView.findViewById(R.id.wf_name_loc_name);
        webView = (FVWebWidget) dialogView.findViewById(R.id.wf_name_loc_web);
        webView.init();
    }


    public String getName() {
        return nameInput.getInputValue();
    }

    public void showLocation(LocationValue lv) {
        // Both branches start from the wgs84ToGcj02 result; only the Chinese-locale branch applies
        // gcj02ToBd09 on top of it.
        LocationValue locGoogle = LocationHelper.wgs84ToGcj02(lv);
        String url;
        if (LocaleUtils.isChineseLocale()) {
            LocationValue bd09 = LocationHelper.gcj02ToBd09(locGoogle);
            url = String.format("https://apis.map.qq.com/uri/v1/marker?marker=coord:%f,%f;title:我的位置;addr:当前位置&referer=com.example.app", bd09.latitude, bd09.longitude);
        } else {
            int webviewWidth = FooApp.WebWidgetHelper.getScreenSize(false).x - ViewDimens.dpToPx(32);
            int webviewHeight = ViewDimens.dpToPx(250);
            LogUtil.logError("EEE", "webView w/h: " + webviewWidth + "x" + webviewHeight);
            // Scales 680 by the web view's height-to-width ratio using integer division; for
            // example a 1000 x 750 pixel view gives 680 * 750 / 1000 = 510 as the requested map
            // height, while the width stays 600.
            int heightRead = (680 * webviewHeight) / webviewWidth;
            if (AndroidUtils.isEmpty(apiKey)) {
                apiKey = NativeUtils.j();
            }
            url = String.format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?&markers=color:blue|label:P|%f,%f&size=%dx%d&scale=1&key=%s", locGoogle.latitude, locGoogle.longitude, 600, heightRead, apiKey);
        }
        // keep the map key out of the log
        LogUtil.logError("EEE", "load map url: " + (AndroidUtils.isEmpty(apiKey) ? url : url.replace(apiKey, "***")));
        webView.setLoadEnabled(true);
        webView.intentBlocked = true;
        webView.loadUrl(url);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewDimens.dpToPx(16);
        params.rightMargin = params.leftMargin;
        params.gravity = Gravity.CENTER;
        // The dialog is shown centred and full width, minus 16 dp on each side. Focus is requested
        // 100 ms later on the main handler, after show has been called.
        super.show(params);
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nameInput.requestInputFocus();
            }
        }, 100);
    }
}
