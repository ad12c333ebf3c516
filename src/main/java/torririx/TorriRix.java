/*
 * Routes a "lucky" request to a content plugin: music, number, web, picture, video or camera, plus
 * types 8 and 9. The chosen plugin is opened through FooApp.WebWidgetHelper.openPlugin.
 * openWithArgs reads luckyType, keyword and prevLuckyIsVideo from the incoming TypedMap and picks
 * a random type when none is given. It returns 2 or 0 to the host depending on the branch taken.
 * Every menu item and home icon built in createPluginView reopens this same plugin ("luckyset")
 * with a fixed luckyType, so each choice comes back through openWithArgs. prevIsVideo, set by
 * openWithArgs, also decides the background that getViewInfo returns.
 */
package torririx;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.ui.view.FVFrameLayout;
import com.galnono.android.widget.CheckedChangeListener;

import app.monitor.ActionHandler;
import app.view.ExitListener;
import app.theme.ThemeLayoutInflater;
import app.youtube.VideoCache;
import honor.HonorManager;

import app.talretro.StringIds;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LuckyIcons;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TorriRix extends PluginBase {
    /**
     * Shared generator for every random choice here: the type pick in openWithArgs and the 3-in-10
     * branches in openVideo and openVideoOrWeb.
     */
    public static Random random = new Random();
    /**
     * Set by setExitListener and handed back unchanged by getExitListener.
     */
    ExitListener host;
    /**
     * Created lazily by getViewInfo and then reused; its background is restyled on each call.
     */
    View background = null;

    /**
     * Delegates to LuckyIcons.luckyIconRes; no range check on the type happens here.
     */
    public static int iconForType(int type) {
        return LuckyIcons.luckyIconRes(type);
    }

    // luckyType: 1 music, 2 number, 3 web, 5 video, 6 picture, 7 camera
    public static String pluginNameForType(int type) {
        // Types 0, 4, 8, 9 and any other unlisted value fall through to the empty string at the
        // end.
        if (type == 7) {
            return ResourceUtil.getString(StringIds.camera);
        } else
        if (type == 1) {
            return ResourceUtil.getString(StringIds.music_plugin_name);
        } else
        if (type == 6) {
            return ResourceUtil.getString(StringIds.picture_plugin_name);
        } else
        if (type == 5) {
            return ResourceUtil.getString(StringIds.video_plugin_name);
        } else
        if (type == 2) {
            return ResourceUtil.getString(StringIds.number_plugin_name);
        } else
        if (type == 3) {
            return ResourceUtil.getString(StringIds.web_plugin_name);
        }
        return "";
    }

    /**
     * Set from prevLuckyIsVideo on each openWithArgs call; it feeds that method's return code and
     * the black background in getViewInfo.
     */
    boolean prevIsVideo = false;

    /**
     * Static so that the listener captured in refreshItems is still reachable from openVideo; it
     * stays null until refreshItems runs with featureEnabled, a non-null adGate and the slot-0
     * time check passing.
     */
    private static CheckedChangeListener hintPopup = null;
    /**
     * Handles type 9. It clears the hint first, then with chance 3/10 shows an ad instead of any
     * video; otherwise it tries a cached web video URL and falls back to an ad or fvvideoplayer.
     */
    private void openVideo(String keyword, TypedMap bundle) {
        // The hint is cleared only when the feature flag is on and refreshItems stored a listener;
        // onAdShown(0) is reported just before it.
        if (FooApp.featureEnabled && hintPopup != null) {
            if (FooApp.adGate != null) {
                FooApp.adGate.onAdShown(0);
            }
            hintPopup.onCheckedChange(false);
        }
        if (!AndroidUtils.isEmpty(keyword)) {
            bundle.putValue("keyword", keyword);
        }

        // nextInt(10) yields 0..9, so only 0, 1 and 2 enter here, about 30 percent of calls; after
        // action 77 the method returns without opening any plugin.
        if (random.nextInt(10) < 3 && FooApp.adGate != null) {
            if (FooApp.adGate.hasAdFor(0, 0)) {
                FooApp.adGate.showAdAtPosition(0, 0);
                FooApp.actionHandler.performAction(77);
                return;
            }
        }
        String url = VideoCache.getRandomVideoUrl(keyword);
        // An empty URL or no reachable internet both lead here; an available ad wins, and
        // fvvideoplayer is opened only when no ad is ready.
        if (AndroidUtils.isEmpty(url) || !NetworkUtil.isInternetReachable()) {
            if (FooApp.adGate != null) {
                if (FooApp.adGate.hasAdFor(0, 0)) {
                    FooApp.adGate.showAdAtPosition(0, 0);
                    FooApp.actionHandler.performAction(77);
                    return;
                }
            }
            FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", bundle);
        } else {
            // The url and the luckShowWebVideo flag travel in the same bundle that luckyweb
            // receives.
            bundle.putValue("url", url);
            bundle.putValue("luckShowWebVideo", true);
            FooApp.WebWidgetHelper.openPlugin("luckyweb", bundle);
        }
    }

    /**
     * Handles type 5. It returns true only when the random 3-in-10 branch opened fvvideoplayer
     * directly; openWithArgs reads this as closeLink.
     */
    private boolean openVideoOrWeb(String keyword, TypedMap bundle) {
        boolean closeLink = false;
        // Drawn before anything else, so the branch is fixed even if the URL lookup would fail; r
        // of 0, 1 or 2 picks the direct player.
        int r = random.nextInt(10);

        if (!AndroidUtils.isEmpty(keyword)) {
            bundle.putValue("keyword", keyword);
        }
        if (r < 3) {
            ActionHandler actionHandler = FooApp.actionHandler;
            if (actionHandler != null) {
                actionHandler.performAction(15);
            }
            FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", bundle);
            closeLink = true;
        } else {
            String url = VideoCache.getRandomVideoUrl(keyword);
            // With no cached URL the direct player opens, but closeLink stays false because this
            // is not the r < 3 branch.
            if (AndroidUtils.isEmpty(url)) {
                FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", bundle);
            } else {
                bundle.putValue("url", url);
                bundle.putValue("luckShowWebVideo", true);
                FooApp.WebWidgetHelper.openPlugin("luckyweb", bundle);
            }
        }
        return closeLink;
    }



    /**
     * Built once and then shared; only the label is refreshed on each call.
     */
    private static PluginItem pluginInfo = null;
    public static PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            // The PluginItem argument is 2 in e-ink mode and 3 otherwise, fixed by whichever mode
            // is active on the first call.
            pluginInfo = new PluginItem(AppSettings2.getInstance().isEInkMode()?2:3);
            pluginInfo.id="luckyset";
            pluginInfo.hidden = true;
            pluginInfo.iconRes = R.drawable.home_lucky;
            // The colour is looked up from the icon resource, so it must follow the iconRes
            // assignment.
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
        }

        // Reassigned on every call so the label comes from the resources of whichever Context is
        // passed in.
        pluginInfo.label = context.getString(StringIds.luckyset_plugin_name);
        return pluginInfo;
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        host = exitListener;
    }

    @Override
    public int openWithArgs(TypedMap bundleIn) {
        // Returns 2 for camera, type 8 and type 9, and for type 5 when the previous pick was a
        // video; otherwise 0, including after a caught exception. Example: prevLuckyIsVideo true
        // with luckyType 5 gives 2; the same flag with luckyType 1 gives 0.
        try {
            int type = bundleIn == null ? 0 : bundleIn.getIntOr( "luckyType", 0);
            String keyword = bundleIn == null ? null : bundleIn.getStringOr( "keyword", null);
            // Removed from the bundle right after being read, so the flag is not forwarded to the
            // plugin opened below.
            prevIsVideo = bundleIn == null ? false : bundleIn.getBooleanOr("prevLuckyIsVideo", false);
            if (bundleIn != null) {
                bundleIn.remove("prevLuckyIsVideo");
            }

            // A null input still proceeds with an empty map, so its type of 0 leads to a random
            // pick.
            if (bundleIn == null) {
                bundleIn = new TypedMap();
            }

            if (type == 0) {
                // A new floating window is requested only for random picks, and only when the
                // caller has not set open_in_container.
                if (bundleIn.get("open_in_container") == null) {
                    bundleIn.putValue("open_in_new_float_window", true);
                }

                // Values 0..4 map to types 1, 2, 3, 6 and 5 with equal chance; camera, 8 and 9 are
                // never chosen at random. Example: r = 3 gives type 6, the picture viewer.
                int r = random.nextInt(5);
                if (r == 0) {
                    type = 1;
                } else if (r == 1) {
                    type = 2;
                } else if (r == 2) {
                    type = 3;
                } else if (r == 3) {
                    type = 6;
                } else if (r == 4) {
                    type = 5;
                }
            }

            boolean closeLink = false;
            // Put before the branch, so every type, including those that return early, carries
            // this flag.
            bundleIn.putValue("open_in_lucky_plugin", true);
            if (type == 1) {
                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null) {
                    actionHandler.performAction(14);
                }
                FooApp.WebWidgetHelper.openPlugin("fvmusicplayer", bundleIn);
                // Honor progress "RANDOM" is added only for music, number and picture, not for
                // web, video, camera, 8 or 9.
                HonorManager.getInstance().addHonorProgress("RANDOM", 1);
            } else if (type == 2) {
                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null) {
                    actionHandler.performAction(23);
                }
                FooApp.WebWidgetHelper.openPlugin("number", bundleIn);
                HonorManager.getInstance().addHonorProgress("RANDOM", 1);
            } else if (type == 3) {
                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null) {
                    actionHandler.performAction(13);
                }
                FooApp.WebWidgetHelper.openPlugin("luckyweb", bundleIn);
            } else if (type == 6) {
                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null) {
                    actionHandler.performAction(16);
                }
                FooApp.WebWidgetHelper.openPlugin("pictureviewer", bundleIn);
                HonorManager.getInstance().addHonorProgress("RANDOM", 1);
            } else if (type == 5) {
                // Type 5 opens a plugin through openVideoOrWeb and then reaches the prevIsVideo
                // check below instead of returning at once.
                closeLink = openVideoOrWeb(keyword, bundleIn);

            } else if (type == 7) {
                FooApp.WebWidgetHelper.openPlugin("camera", bundleIn);
                return 2;

            } else if (type == 8) {
                // Type 8 only queries adGate and performs action 78; no plugin is opened.
                if (FooApp.adGate != null) {
                    FooApp.adGate.hasAdFor(0, 1);
                }
                FooApp.actionHandler.performAction(78);
                return 2;

            } else if (type == 9) {
                openVideo(keyword, bundleIn);
                return 2;
            }

            // closeLink can only become true on the type 5 path, so this returns 2 exactly when
            // prevIsVideo is set and type is 5.
            if (prevIsVideo && (type == 5 || closeLink)){
                return 2;
            }
        } catch (Exception e) {
            // Any exception is printed and the method falls through to return 0.
            e.printStackTrace();
        }

        return 0;
    }
    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // Final so that the anonymous listener can call getIconLayout and addToRightLayout on it
        // from refreshItems.
        final HomeViewPlugin content = new HomeViewPlugin();
        content.setListener(new HomeViewPlugin.ItemListener() {
            @Override
            public void updateData(TypedMap bundle) {

            }

            @Override
            public List getSubItems() {
                // The camera item is offered only on Lollipop (API 21) or newer.
                boolean showCamera = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP;

                // With featureEnabled the order is camera (if supported), music, video, number,
                // web; without it, picture, video, number, web. Each callback reopens luckyset
                // with a fixed luckyType so openWithArgs does the routing.
                List items = new ArrayList();
                if (FooApp.featureEnabled) {
                    if (showCamera) {
                        items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.camera), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String name) {
                                TypedMap bundle = new TypedMap();
                                bundle.putValue("luckyType", 7);
                                FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                            }
                        }));
                    }
                    items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.music_plugin_name), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String name) {
                            TypedMap bundle = new TypedMap();
                            bundle.putValue("luckyType", 1);
                            FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                        }
                    }));

                    items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.video_plugin_name), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String name) {
                            TypedMap bundle = new TypedMap();
                            bundle.putValue("luckyType", 5);
                            FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                        }
                    }));

                } else {
                        items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.picture_plugin_name), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String name) {
                                TypedMap bundle = new TypedMap();
                                bundle.putValue("luckyType", 6);
                                FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                            }
                        }));
                    items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.video_plugin_name), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String name) {
                            TypedMap bundle = new TypedMap();
                            bundle.putValue("luckyType", 5);
                            FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                        }
                    }));
                }

                items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.number_plugin_name), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String name) {
                        TypedMap bundle = new TypedMap();
                        bundle.putValue("luckyType", 2);
                        FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                    }
                }));

                items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.web_site), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String name) {
                        TypedMap bundle = new TypedMap();
                        bundle.putValue("luckyType", 3);
                        FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
                    }
                }));

                return items;

            }

            @Override
            public void refreshItems() {
                boolean showCamera = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP;
                // Inflated anew on every refresh into the static homeView, replacing the previous
                // one; parent is the one passed to createPluginView.
                homeView = (LinearLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.luckyset_home_view, parent, false);
                // The tag on each icon's parent holds the luckyType that itemClickListener reads;
                // cameraIcon always takes slot 1.
                cameraIcon = (ImageView) homeView.findViewById(R.id.lucky_home_view_1);
                ((ViewGroup) cameraIcon.getParent()).setTag(7);
                ((ViewGroup) cameraIcon.getParent()).setOnClickListener(itemClickListener);

                // Without camera support music and picture move down one slot, so music reuses
                // slot 1 and replaces its tag 7 with 1; with support the slots are camera, music,
                // picture.
                musicIcon = (ImageView) homeView.findViewById(showCamera?R.id.lucky_home_view_2:R.id.lucky_home_view_1);
                ((ViewGroup) musicIcon.getParent()).setTag(1);
                ((ViewGroup) musicIcon.getParent()).setOnClickListener(itemClickListener);
                musicIcon.setImageResource(R.drawable.home_lucky_music2);

                pictureIcon = (ImageView) homeView.findViewById(showCamera?R.id.lucky_home_view_3:R.id.lucky_home_view_2);
                ((ViewGroup) pictureIcon.getParent()).setTag(6);
                ((ViewGroup) pictureIcon.getParent()).setOnClickListener(itemClickListener);
                pictureIcon.setImageResource(R.drawable.home_lucky_pic2);

                // Slot 3 is then resized to a centred 24dp icon showing switch_related; with
                // camera support this is the same view pictureIcon just set, and its image
                // replaces home_lucky_pic2.
                ImageView recommView = homeView.findViewById(R.id.lucky_home_view_3);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recommView.getLayoutParams();
                params.width = ViewDimens.dpToPx(24);
                params.height = ViewDimens.dpToPx(24);
                params.gravity = Gravity.CENTER;
                recommView.setImageResource(R.drawable.switch_related);

                // When the slot-0 ad time is in the past the hint state goes to the icon layout,
                // else when the slot-1 time is past it goes to layout_view_3; layout_view_1 and
                // layout_view_2 are hidden either way.
                if (FooApp.featureEnabled) {
                    boolean hintShown = AppSettings2.getInstance().getBoolean("recomm_hint_shown", false);
                    long timeNow = System.currentTimeMillis();
                    if (FooApp.adGate != null && timeNow > FooApp.adGate.getLastShownTime(0)) {
                        CheckedChangeListener item = content.getIconLayout();
                        item.onCheckedChange(hintShown);
                        // Kept statically so that openVideo can clear this hint later.
                        hintPopup = item;
                    } else if (FooApp.adGate != null && timeNow > FooApp.adGate.getLastShownTime(1)) {
                        ((FVFrameLayout)homeView.findViewById(R.id.layout_view_3)).onCheckedChange(hintShown);
                    }

                    homeView.findViewById(R.id.layout_view_1).setVisibility(View.GONE);
                    homeView.findViewById(R.id.layout_view_2).setVisibility(View.GONE);
                }

                // A click clears the layout_view_3 hint and reports onAdShown(1); full screen is
                // requested only when the slot-1 time is past and recomm_hint_shown is true,
                // otherwise false is passed.
                homeView.findViewById(R.id.layout_view_3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hintShown = false;
                        if (FooApp.featureEnabled) {
                            long timeNow = System.currentTimeMillis();
                            hintShown = FooApp.adGate != null && timeNow > FooApp.adGate.getLastShownTime(1)
                                    && AppSettings2.getInstance().getBoolean("recomm_hint_shown", false);

                            ((FVFrameLayout)homeView.findViewById(R.id.layout_view_3)).onCheckedChange(false);
                            if (FooApp.adGate != null) {
                                FooApp.adGate.onAdShown(1);
                            }
                        }

                        FooApp.WebWidgetHelper.setFullScreen(hintShown);
                    }
                });

                // The listener stays attached, so it fires only if this view is made visible
                // again.
                homeView.findViewById(R.id.layout_view_3).setVisibility(View.GONE);

                content.addToRightLayout(homeView, null);
            }


        });
        // Set after the listener so that refreshItems, which inflates against parent, has the view
        // to work with.
        content.setParentView(parent);


        return content;
    }

    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    /**
     * Rewritten by each refreshItems call and shared by all instances of the plugin.
     */
    private static LinearLayout homeView = null;
    private static ImageView cameraIcon = null;
    private static ImageView musicIcon = null;
    private static ImageView pictureIcon = null;

    /**
     * Attached only to views that refreshItems tagged with an Integer luckyType, which the cast
     * below relies on.
     */
    private static View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = (Integer) v.getTag();
            TypedMap bundle = new TypedMap();
            bundle.putValue("luckyType", type);
            FooApp.WebWidgetHelper.openPlugin("luckyset", bundle);
        }
    };

    @Override
    public ViewInfo getViewInfo(int viewType) {
        // viewType 2 gets no view info at all.
        if (viewType == 2)
            return null;

        if (background == null) {
            background = new View(FooApp.context);
        }
        // Black after a video pick, otherwise the cb_content_bg drawable; the same background view
        // fills the shared viewInfo each time.
        if (prevIsVideo) {
            background.setBackgroundColor(ResourceUtil.getColor2(R.color.black));
        } else {
            background.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
        }
        viewInfo.view = background;
        return viewInfo;
    }
}
