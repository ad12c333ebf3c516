/*
 * Starts a search in the WeChat app through the accessibility service, as a singleton that is
 * created lazily. openSearch takes one of three paths. When the main UI is visible, it hands the
 * text to FVMainUIService. While guideShown is false, it shows the accessibility privacy dialog
 * and stops. Otherwise it refreshes the target view ids from settings and launches the package.
 * The view id fields start with built-in values that loadViewIds can overwrite.
 */
package app.search2;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.PermissionUtils;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import callback.ResultListener;

public class WeChatSearchHelper implements ResultListener {
    /**
     * These are fully qualified view resource names in the target package, in package:id/name
     * form. loadViewIds replaces all five together, in this field order.
     */
    private String searchBoxId = "com.tencent.mm:id/jha";
    private String iconId = "com.tencent.mm:id/icon_tv";
    private String resultId = "com.tencent.mm:id/d98";
    private String listId = "com.tencent.mm:id/j8g";
    private String entryId = "com.tencent.mm:id/obp";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WeChatSearchHelper getInstance() {
        if (instance == null) {
            instance = new WeChatSearchHelper();
        }
        return instance;
    }

    private String launcherActivity = "com.tencent.mm.ui.LauncherUI";
    private String searchActivity = "com.tencent.mm.plugin.fts.ui.FTSMainUI";
    private String listViewClass = "android.widget.ListView";
    private boolean pendingOpen = false;
    private boolean waitingForGuide = false;
    private boolean searchFinished = false;
    private String pendingText = "";

    private boolean guideShown;

    public void openSearch(String text) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN)
            return;

        // While the main UI is showing, the text goes to it as a path after it switches to its
        // icon state, and WeChat is not launched.
        if (FooApp.mainUiVisible) {
            FVMainUIService.getInstance().switchToIcon(true);
            FVMainUIService.getInstance().sendPath(text);
            return;
        }

        // Until guideShown is true, this branch returns after showing the dialog, so the search
        // needs a later call. The runnable opens the system accessibility settings and overlays
        // the permission guide.
        if (!guideShown) {
            PermissionUtils.showAccessibilityPrivacyDialog(FooApp.context, new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.startActivitySafe(FooApp.context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    FooAccessibilityService.lastEventTime = System.currentTimeMillis();
                    AccessibilityGuideContainer accessibilityGuide = (AccessibilityGuideContainer) LayoutInflater.from(FooApp.context).inflate(R.layout.accessibility_permission_guide, null);
                    accessibilityGuide.showGuide(500);
                }
            }, null, FooApp.uiCreator);
            return;
        }

        // Stored ids are read before the launch so that a settings override replaces the defaults.
        loadViewIds();

        Intent intent = FooApp.context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        AndroidUtils.startActivitySafe(FooApp.context, intent);
        FooAccessibilityService.getInstance();
        throw null;
    }

    /**
     * A null or empty preference keeps the current ids, and fewer than five parts changes nothing.
     * String.split drops trailing empty strings, so "a,b,c,d," gives four parts and is ignored.
     * "a,b,c,d,e,f" sets the ids to a through e and ignores f.
     */
    public void loadViewIds() {
        String ids = AppSettings2.getInstance().getStringPref("wechat_search_ids", null);
        if (TextUtils.isEmpty(ids))
            return;
        LogUtil.logError(tag, "updateViewIds");
        String[] id = ids.split(",");
        if (id.length >= 5) {
            searchBoxId = id[0];
            iconId = id[1];
            resultId = id[2];
            listId = id[3];
            entryId = id[4];
        }
    }

    private static class ViewIdConfig {
        public String searchBoxId;
        public String iconId;
        public String resultId;
        public String listId;
        public String entryId;
        public String queryText;

        public ViewIdConfig(String searchBoxId, String iconId, String resultId, String listId, String entryId, String queryText) {
            this.searchBoxId = searchBoxId;
            this.iconId = iconId;
            this.resultId = resultId;
            this.listId = listId;
            this.entryId = entryId;
            this.queryText = queryText;
        }
    }

    private List<ViewIdConfig> idConfigs = new ArrayList<>();

    /**
     * Field initializers have already run, so the first entry copies the default ids with an empty
     * query. The second entry is a fixed alternative set whose query is labelSecondary plus a
     * space.
     */
    private WeChatSearchHelper() {
        idConfigs.add(new ViewIdConfig(searchBoxId, iconId, resultId, listId, entryId, ""));
        idConfigs.add(new ViewIdConfig("com.tencent.mm:id/gsl", "com.tencent.mm:id/f2s", "com.tencent.mm:id/cd7", "com.tencent.mm:id/gkp", "com.tencent.mm:id/ko6", labelSecondary + " "));
    }

    private static final String tag = WeChatSearchHelper.class.toString();
    private static WeChatSearchHelper instance;

    private static String labelPrimary = "微信";
    private static String labelSecondary = "搜索";


}
