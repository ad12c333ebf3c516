/*
 * Builds and drives one expandable home-screen plugin card: a HomeViewPlugin whose listener lazily
 * creates, shows and hides a page view, refreshes a right-hand summary, and builds a context menu
 * for each plugin type. The type given to setPluginType picks the media source whose filtered
 * child count and size are computed on FooApp.workHandler and posted to FooApp.mainHandler for
 * display. The pageView field is shared by the listener callbacks and by the release and setColor
 * overrides, and ensurePageView is the only place that creates it. Keyword, news and weather
 * plugins get edit, refresh-interval and delete actions, backed by dialogs that rename keywords or
 * save the plugin entry's refresh settings.
 */
package app.talretro;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVFlatChoiceInput;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;

import keyword.dialog.KeywordEditDialog;
import keyword.dialog.KeywordPlugin;

import app.config.QuickAccessManager;
import app.config.ShortcutGroupCache;
import app.filetype.HistoryCache;
import app.item.BookFile;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;
import app.item.PictureFile;
import app.item.VideoItem;
import app.media.MediaStoreFile;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.plugin.action.GroupPlugin;
import app.product.FvFileRecommender;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import bookmark.BookmarkManager;
import file.filter.FileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TalreTroViewHelper {
    /**
     * Global switch read by both isExpandable and isItemVisible in every instance's listener, so
     * setting it false makes every card non-expandable and keeps every page view hidden on the
     * next update.
     */
    public static boolean enabled = true;

    /**
     * Contract for the larger panel shown under the card. On creation, ensurePageView calls
     * setBottomInset, then getView, then load(null), in that order, and the plugin's release
     * override calls hide.
     */
    public interface PluginPageView {
        void load(TypedMap i);

        LinearLayout.LayoutParams getLayoutParams();

        View getView();

        void setBottomInset(int bottomInset);

        void hide();
    }

    /**
     * Optional small view placed in the card's right layout. When present, it takes the place of
     * the child-count summary: updateData calls its load and refreshItems attaches it instead of
     * calling refreshChildCount.
     */
    public interface PluginItemView {
        void load(TypedMap i);

        FrameLayout.LayoutParams getItemLayoutParams();

        View getView();
    }

    /**
     * Null until the first expand, or until an update or refresh finds the item visible; after
     * that it is reused and only shown, hidden or reloaded.
     */
    PluginPageView pageView;
    HomeViewPlugin pluginView;
    /**
     * Stays -1 until setPluginType is called; with -1, createFilter returns the basic filter and
     * createPageView takes its default branch.
     */
    private int pluginType = -1;
    Context context;
    // last shown child count and total size
    long[] childStats = {-1,-1};
    /**
     * Set only for types 1 to 4; for other types it stays null, so refreshChildCount shows nothing
     * for them except types 11 and 12.
     */
    private MediaStoreFile listSource;
    /**
     * Inflated once on the main thread by refreshChildCount and then reused, so later refreshes
     * only change its count text.
     */
    View musicItemView;
    View videoItemView;
    /**
     * Last value passed to setColor, kept so that a page view created later starts with the same
     * inset.
     */
    int bottomInset;
    String pluginKey;

    /**
     * With no item view and no key, the listener falls back to refreshChildCount for its summary,
     * and getSubItems offers at most the hide item.
     */
    public TalreTroViewHelper(Context context, ViewGroup parentView) {
        this(context, parentView, null, null);
    }
    /**
     * For any id other than weather or news, opens a dialog prefilled with the plugin label;
     * confirming a changed keyword renames the stored keyword, rewrites the id, deletes the old
     * thumbnail files and renames the plugin in both registries. For weather and news, the dialog
     * takes a title instead and confirming only restarts that plugin.
     */
    public static void editKeywords(final PluginBase.PluginItem pi, TaskContext taskContext){
        final boolean isWeather = pi.id.equals("weather");
        final boolean isNews = pi.id.equals("news");
        if (!isWeather && !isNews) {
            String oldKeyword = pi.label;
            KeywordEditDialog dlg = new KeywordEditDialog(FooApp.context, oldKeyword, true, true, taskContext);
            dlg.setDefaultNegativeButton();
            dlg.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    String text = dlg.getKeyword();
                    // Confirming unchanged text skips the whole rename but still restarts the
                    // plugin below. Example: label "cats" changed to "dogs" gives the id
                    // "keywords____dogs" and the label "dogs".
                    if (!oldKeyword.equals(text)) {
                        AppSettings2.renameKeyword(oldKeyword, text);
                        // The old id is captured before pi.id is overwritten, because both
                        // renamePlugin calls need the old and the new id.
                        String oldPluginName = pi.id;
                        pi.id = "keywords____" + text;
                        pi.label = text;
                        if (pi.entry != null) {
                            // Failures while deleting the old thumbnail and its ".info" companion
                            // are ignored, and dataPath is then rebuilt from the new id, e.g.
                            // ".../data/pluginthumbs/keywords____dogs_thumb.png".
                            try {
                                new File(pi.entry.dataPath).delete();
                                new File(pi.entry.dataPath + ".info").delete();
                            } catch (Throwable e) {

                            }
                            pi.entry.dataPath = PathUtils2.getAppDir() + "/data/pluginthumbs/" + pi.id + "_thumb.png";
                        }
                        pi.renamePlugin(oldPluginName, pi.id);
                        QuickAccessManager.renamePlugin(oldPluginName, pi.id);
                    }


                    // Runs whether or not a rename happened, so confirming always restarts the
                    // plugin under its current id.
                    FooApp.WebWidgetHelper.startPlugin(pi.id, true);
                    FooApp.WebWidgetHelper.setItemData(201, null);
                }
            });
            dlg.show();
        } else {
            // The string resource is chosen by plugin kind and passed where the keyword branch
            // passes the old keyword, with the fourth flag false instead of true.
            final String title = isWeather ? FooApp.context.getString(StringIds.weather_plugin_keyword) : FooApp.context.getString(StringIds.news_plugin_keyword);
            KeywordEditDialog dlg = new KeywordEditDialog(FooApp.context, title, true, false, taskContext);
            dlg.setDefaultNegativeButton();
            dlg.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    FooApp.WebWidgetHelper.startPlugin(isWeather ? "weather" : "news", true);
                }
            });
            dlg.show();
        }
    }

    /**
     * Built fresh on each call, so settings changes take effect on the next refresh. Type 1 also
     * needs a directory or large file unless small pictures are shown, type 2 needs long media
     * unless short music is shown, and every other type keeps only visible, non-ignored items.
     * Each variant casts ExtraItem to FileItem2, so the listing must yield FileItem2 items.
     */
    private FileFilter createFilter() {
        if (pluginType == 1) {
            // The inverse of a setting that defaults to false, so small pictures pass the filter
            // unless the user has chosen to hide them.
            final boolean showSmall = !AppSettings2.getInstance().getBoolean("hide_small_pic", false);
            return new FileFilter() {
                @Override
                public boolean accept(ExtraItem f) {
                    return matches((FileItem2) f);
                }

                public boolean matches(FileItem2 f) {
                    return FileFilter.VISIBLE_ONLY.accept(f) && FileFilter.NOT_IGNORED.accept(f) && (showSmall || FileFilter.DIRECTORY_OR_LARGE.accept(f));
                }
            };
        } else if (pluginType == 2) {
            // Same pattern for music: short tracks pass unless "hide_short_music" is true.
            final boolean showSmall = !AppSettings2.getInstance().getBoolean("hide_short_music", false);
            return new FileFilter() {
                @Override
                public boolean accept(ExtraItem f) {
                    return matches((FileItem2) f);
                }

                public boolean matches(FileItem2 f) {
                    return FileFilter.VISIBLE_ONLY.accept(f) && FileFilter.NOT_IGNORED.accept(f) && (showSmall || FileFilter.LONG_MEDIA.accept(f));
                }
            };
        }
        return new FileFilter() {
            @Override
            public boolean accept(ExtraItem f) {
                return matches((FileItem2) f);
            }

            public boolean matches(FileItem2 f) {
                return FileFilter.VISIBLE_ONLY.accept(f) && FileFilter.NOT_IGNORED.accept(f);
            }
        };
    }

    /**
     * Types 11 and 12 count history or bookmark entries on the work thread and post the number to
     * the main thread, showing empty text for a negative count. Other types list listSource
     * through createFilter and read the "child_count" and "child_size" extras. The display is
     * refreshed only when the pair changed: music and video use a lazily inflated item view with a
     * playlist button, and any other source uses plain right text.
     */
    private void refreshChildCount() {
        if(pluginType == 11 || pluginType == 12){
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = pluginType == 11 ? HistoryCache.getInstance().getCount() : BookmarkManager.getInstance().getCount();
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pluginView.setRightText(count >= 0 ? (count + ""):"");
                        }
                    });
                }
            });
            // Returning here keeps the history and bookmark types from ever touching listSource.
            return;
        }
        if(listSource != null) {
            FooApp.workHandler.post(new Runnable() {
                public void run() {
                    try {
                        listSource.list(createFilter(), null);
                        // Relies on list having filled both extras; a missing one fails on the
                        // unboxing cast, and that exception is caught and logged below.
                        int fileNum = (Integer) listSource.getExtra("child_count");
                        long size = ((Long) listSource.getExtra("child_size")).longValue();
                        // Example: 12 files totalling 3,400,000 bytes give the text "12 (" +
                        // formatSize(3400000) + ")"; an identical pair on the next refresh posts
                        // nothing.
                        if (childStats[0] != (long) fileNum || childStats[1] != size) {
                            childStats[0] = fileNum;
                            childStats[1] = size;
                            final String txt = childStats[0] + " (" + FileUtils.formatSize(childStats[1]) + ")";
                            if (listSource instanceof MusicFile) {
                                FooApp.mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (musicItemView == null) {
                                            musicItemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_music_plugin_item, null);
                                            pluginView.addToRightLayout(musicItemView, null);
                                            musicItemView.findViewById(R.id.v_to_playlist).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    TypedMap t = new TypedMap();
                                                    t.putValue("show_playlist", true);
                                                    t.putValue("back_quit", true);
                                                    t.putValue("parent_path", "music://");
                                                    FooApp.WebWidgetHelper.openPlugin("fvmusicplayer", t);
                                                }
                                            });
                                        }
                                        ((TextView) musicItemView.findViewById(R.id.tv_item_num)).setText(txt);
                                    }
                                });
                            } else if (listSource instanceof VideoItem) {
                                FooApp.mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (videoItemView == null) {
                                            videoItemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_music_plugin_item, null);
                                            pluginView.addToRightLayout(videoItemView, null);
                                            videoItemView.findViewById(R.id.v_to_playlist).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    TypedMap t = new TypedMap();
                                                    t.putValue("show_playlist", true);
                                                    t.putValue("back_quit", true);
                                                    t.putValue("parent_path", "video://");
                                                    FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", t);
                                                }
                                            });
                                        }
                                        ((TextView) videoItemView.findViewById(R.id.tv_item_num)).setText(txt);
                                    }
                                });
                            } else {
                                FooApp.mainHandler.post(new Runnable() {
                                    public void run() {
                                        pluginView.setRightText(txt);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in listing or formatting is only logged, so the previous
                        // summary stays on screen.
                        LogUtil.logErrorThrowable("TalreTroViewHelper", "refresh exception " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Maps the stored timeout in seconds to a choice index: 1800 to 0, 7200 to 1, 21600 to 2,
     * 86400 to 3, and 0 to 4; any other value shows 2. Confirming maps the index back, so an entry
     * with timeout 3600 that is confirmed unchanged is saved as 21600.
     */
    private void showRefreshIntervalDialog(TaskContext taskContext, final PluginBase.PluginEntry entry) {
        final  StandardDialog dialog=new StandardDialog(FooApp.context, ResourceUtil.getString(StringIds.refresh_interval), taskContext);
        View content=ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.thumb_info_edit_dlg, null);
        dialog.setBodyView(content);
        dialog.setEnableOutsideDismiss(true);

        final ImageView wifiImage=(ImageView) content.findViewById(R.id.thumb_info_refresh_in_wifi_img);
        // The wifi flag is edited on a local copy while the dialog is open.
        wifiImage.setImageResource(entry.enabled ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
        // The one-element array lets the click listener flip the choice; entry.enabled is not
        // written until confirm.
        final boolean originalWifi = entry.enabled;
        final boolean[] wifiChoice = {entry.enabled};
        content.findViewById(R.id.thumb_info_refresh_in_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiChoice[0] = !wifiChoice[0];
                wifiImage.setImageResource(wifiChoice[0] ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
            }
        });

        final FVFlatChoiceInput input = (FVFlatChoiceInput) content.findViewById(R.id.thumb_info_refresh_time);
        if(entry.timeout == 0) {
            input.setChoice(4);
        }else if(entry.timeout == 1800) {
            input.setChoice(0);
        }else if(entry.timeout == 7200){
            input.setChoice(1);
        }else if(entry.timeout == 6 * 3600){
            input.setChoice(2);
        }else if(entry.timeout == 86400){
            input.setChoice(3);
        }else {
            input.setChoice(2);
        }

        dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts back the value read when the dialog opened, so cancelling leaves the entry
                // as it was.
                entry.enabled = originalWifi;
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int choice = input.getSelectedIndex();
                // An index outside 0 to 4 keeps this default of 7200 seconds.
                int newTimeout = 7200;
                if(choice == 4){
                    newTimeout = 0;
                }else if(choice == 0) {
                    newTimeout = 1800;
                }else if(choice == 1) {
                    newTimeout = 7200;
                }else if(choice == 2){
                    newTimeout = 6 * 3600;
                }else if(choice == 3){
                    newTimeout = 86400;
                }
                // Both fields are written before the dialog closes, and saveInfo then persists the
                // updated entry.
                entry.enabled = wifiChoice[0];
                entry.timeout = newTimeout;
                dialog.dismiss();
                PluginBase.saveInfo(entry);
            }
        });
        dialog.setSmallBottomBtnStyle();
        dialog.show();
    }

    /**
     * Types 11, 12, 13 and 21 get a HomeExpandView, types 31, 41 and 51 get an ExpandableHomeCard
     * filtered by pluginKey, and all other types, including -1, get a MediaFileHomeExpandView. The
     * callback goes through pluginView.updateData(null) and so back into this class's listener.
     */
    protected PluginPageView createPageView() {
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                pluginView.updateData(null);
            }
        };
        switch (pluginType) {
            case 12:
            case 11:
            case 13:
            case 21:
                return new HomeExpandView(context, pluginType).setCallback(callback);
            case 31:
            case 41:
            case 51:
                return new ExpandableHomeCard(context, pluginType).setFilterKey(pluginKey);
            default:
                return new MediaFileHomeExpandView(context, pluginType).setRefreshCallback(callback);
        }
    }

    /**
     * Creates the page only when none exists and creation is requested, giving it the stored inset
     * and calling getView before load(null). It returns null when createIfNull is false and no
     * page exists. It does not attach the view; callers add it to the icon layout when it has no
     * parent.
     */
    public PluginPageView ensurePageView(boolean createIfNull) {
        if (pageView == null && createIfNull) {
            pageView = createPageView();
            pageView.setBottomInset(bottomInset);
            pageView.getView();
            pageView.load(null);
        }
        return pageView;
    }

    public PluginContent getPluginView() {
        return pluginView;
    }

    /**
     * Types other than 1 to 4 leave listSource unchanged rather than clearing it. Call this before
     * the first refresh so the source and filter match the type.
     */
    public void setPluginType(int pluginType) {
        this.pluginType = pluginType;
        if (pluginType == 1) {
            listSource = PictureFile.fromPathIfValid("pic://");
        } else if (pluginType == 2) {
            listSource = MusicFile.fromPath("music://");
        } else if (pluginType == 3) {
            listSource = VideoItem.create3("video://");
        } else if (pluginType == 4) {
            listSource =  BookFile.fromPath("book://");
        }
    }

    /**
     * The listener and the plugin subclass are built first, the bookmark edit icon is added if
     * needed, and the listener and parent view are set last.
     */
    public TalreTroViewHelper(final Context context, ViewGroup parentView, final PluginItemView pluginItemView, final String pluginKey) {
        this.context = context;
        this.pluginKey = pluginKey;
        HomeViewPlugin.ExpandableItemListener listener = new HomeViewPlugin.ExpandableItemListener() {

            // Labelled as hide plus tag title; it locks the plugin info, expands if the page is
            // not visible, hides the title and shows the indicator. getSubItems offers it only
            // while the page is shown.
            PluginMenuItem hideItem =
                    new PluginMenuItem(ResourceUtil.getString(StringIds.action_hide) + StoragePaths.separator + ResourceUtil.getString(StringIds.tag_title), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View actionView, String fromUI) {
                            pluginView.getInfo().setLocked(true);
                            if (!isItemVisible()) {
                                expand();
                            }
                            pluginView.setTitleVisible(false);
                            pluginView.setIndicatorVisible(true);
                        }
                    });

            // Only hides the page view and keeps it for reuse; a card that was never expanded has
            // nothing to hide.
            @Override
            public boolean collapse() {
                if (pageView != null) {
                    pageView.getView().setVisibility(View.GONE);
                }
                return false;
            }

            // An existing page is shown and reloaded. Otherwise it is created, which already loads
            // it once, and added to the icon layout only when it has no parent, so it is never
            // added twice.
            @Override
            public boolean expand() {
                if (pageView != null) {
                    pageView.getView().setVisibility(View.VISIBLE);
                    pageView.load(null);
                } else {
                    pageView = ensurePageView(true);
                    if (pageView.getView().getParent() == null)
                        pluginView.addToIconLayout(pageView.getView(), pageView.getLayoutParams());
                }

                return false;
            }

            // The summary comes from the first branch that matches: a keyword plugin shows its
            // default URL's title, an item view loads the map, and otherwise child counts are
            // refreshed. The page's visibility then follows isItemVisible, and the page is created
            // and attached when it is first needed.
            @Override
            public void updateData(TypedMap map) {
                if (pluginKey != null && KeywordPlugin.isKeywordPlugin(pluginKey)) {
                    // strip the "keywords____" prefix
                    String deleultUrl = KeywordList.getDefaultUrl(pluginKey.substring(12));
                    if (!TextUtils.isEmpty(deleultUrl))
                        pluginView.setRightText(KeywordList.getUrlTitle(deleultUrl, 0));
                } else if (pluginItemView != null) {
                    pluginItemView.load(map);
                } else {
                    refreshChildCount();
                }

                if (pageView != null) {
                    if (isItemVisible()) {
                        pageView.getView().setVisibility(View.VISIBLE);
                        pageView.load(map);
                    } else {
                        pageView.getView().setVisibility(View.GONE);
                    }
                } else if (isItemVisible()) {
                    if (pageView == null) {
                        pageView = ensurePageView(true);
                    }
                    if (pageView.getView().getParent() == null)
                        pluginView.addToIconLayout(pageView.getView(), pageView.getLayoutParams());
                }
            }

            // Rebuilt on every call. The hide item comes first when the page is shown, and without
            // a pluginKey nothing else is added. Types 12, 31, 41, 51 and 21 each return right
            // after their own items, so the key checks below run only for the other types.
            @Override
            public List getSubItems() {
                List subItems = new ArrayList();
                if (pageView != null && isItemVisible()) {
                    subItems.add(hideItem);
                }
                if (pluginKey != null) {
                    if (pluginType == 12) {
                        subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View actionView, String fromUI) {
                                FooApp.WebWidgetHelper.applyTheme(false, false, false, true, FloatWindowManager.getUICreatorOf(actionView));
                            }
                        }));

                        return subItems;
                    }

                    // The two type flags passed to applyTheme tell the two card kinds apart.
                    if (pluginType == 31 || pluginType == 41) {
                        subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View actionView, String fromUI) {
                                FooApp.WebWidgetHelper.applyTheme(pluginType == 31, pluginType == 41, false, false, FloatWindowManager.getUICreatorOf(actionView));
                            }
                        }));

                        return subItems;
                    }

                    if (pluginType == 51) {
                        subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View actionView, String fromUI) {
                                FooApp.WebWidgetHelper.openLink(GroupPlugin.toGroupName(pluginKey), FloatWindowManager.getUICreatorOf(actionView));
                            }
                        }));

                        return subItems;
                    }

                    if (pluginType == 21) {
                        // The recommendation item is added only when FvFileRecommender allows it,
                        // so this type may get no item of its own.
                        if (FvFileRecommender.shouldShowRecommendation()) {
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.setting_recommend), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    FvFileRecommender.show();
                                }
                            }));
                        }
                        return subItems;
                    }

                    // Both news and weather and keyword plugins get refresh; only keyword plugins
                    // also get delete, and that removes the stored keyword and the item once
                    // confirmed.
                    if (pluginKey.equals("news") || pluginKey.equals("weather") || KeywordPlugin.isKeywordPlugin(pluginKey)) {
                        subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View actionView, String fromUI) {
                                FooApp.WebWidgetHelper.startPlugin(pluginKey, true);
                            }
                        }));
                        if (pluginKey.equals("news") || pluginKey.equals("weather")) {
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    editKeywords(pluginView.getInfo(), FloatWindowManager.getUICreatorOf(actionView));
                                }
                            }));
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.refresh_interval), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    showRefreshIntervalDialog(FloatWindowManager.getUICreatorOf(actionView), pluginView.getInfo().entry);
                                }
                            }));
                        } else if (KeywordPlugin.isKeywordPlugin(pluginKey)) {
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    editKeywords(pluginView.getInfo(), FloatWindowManager.getUICreatorOf(actionView));
                                }
                            }));
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.refresh_interval), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    showRefreshIntervalDialog(FloatWindowManager.getUICreatorOf(actionView), pluginView.getInfo().entry);
                                }
                            }));
                            subItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View actionView, String fromUI) {
                                    PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(actionView), pluginView.getInfo().label, new Runnable() {
                                        @Override
                                        public void run() {
                                            AppSettings2.removeKeyword(pluginView.getInfo().label);
                                            FooApp.WebWidgetHelper.removeItem(pluginView.getInfo());
                                            FooApp.WebWidgetHelper.setItemData(201, null);
                                        }
                                    });
                                }
                            }));
                        }
                    }
                }
                return subItems;
            }

            // Differs from updateData: keywords are matched by the raw prefix, the keyword summary
            // does not stop the item-view or count branch, the item view is attached rather than
            // loaded, and a visible page is created and attached but never reloaded or hidden
            // here.
            @Override
            public void refreshItems() {

                if (pluginKey != null && pluginKey.startsWith("keywords____")) {
                    // strip the "keywords____" prefix
                    String deleultUrl = KeywordList.getDefaultUrl(pluginKey.substring(12));
                    if (!TextUtils.isEmpty(deleultUrl))
                        pluginView.setRightText(KeywordList.getUrlTitle(deleultUrl, 0));
                }

                if (pluginItemView != null) {
                    // The parent check means the item view is attached to the right layout only
                    // once.
                    if (pluginItemView.getView().getParent() == null)
                        pluginView.addToRightLayout(pluginItemView.getView(), pluginItemView.getItemLayoutParams());
                } else {
                    refreshChildCount();
                }

                if (isItemVisible()) {
                    if (pageView == null) {
                        pageView = ensurePageView(true);
                    }
                    if (pageView.getView().getParent() == null)
                        pluginView.addToIconLayout(pageView.getView(), pageView.getLayoutParams());
                }
            }

            @Override
            public boolean isExpandable() {
                return enabled;
            }

            // Both the global flag and the plugin info's own visibility must be true.
            boolean isItemVisible() {
                return enabled && pluginView.getInfo().isVisible();
            }


        };

        // release also hides the page. The int given to setColor is stored as the bottom inset and
        // forwarded to any existing page. For type 51, setIcon ignores the given bitmap and loads
        // the group's cached icon by name.
        pluginView = new HomeViewPlugin() {
            @Override
            public void release() {
                super.release();
                if (pageView != null) {
                    pageView.hide();
                }
            }

            @Override
            public void setColor(int bottomColor) {
                super.setColor(bottomColor);
                bottomInset = bottomColor;
                if (pageView != null) {
                    pageView.setBottomInset(bottomColor);
                }
            }

            @Override
            public void setIcon(Bitmap icon) {
                if (pluginType == 51) {
                    super.setIcon(ShortcutGroupCache.loadIcon(GroupPlugin.toGroupName(pluginKey)));
                } else {
                    super.setIcon(icon);
                }
            }
        };

        // Calling equals on the literal lets a null pluginKey simply skip this.
        if("BOOKMARK".equals(pluginKey)){
            pluginView.setIcon2(ResourceUtil.getDrawable(R.drawable.toolbar_edit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FooApp.WebWidgetHelper.applyTheme(false, false, false, true, FloatWindowManager.getUICreatorOf(v));
                }
            });
        }
        pluginView.setListener(listener);
        pluginView.setParentView(parentView);
    }
}
