/*
 * Represents one storage location as its own home plugin entry, opening the file browser at that
 * location and offering a detach action for removable storage. Each instance caches its own
 * PluginItem built from fileInfo instead of sharing the static one. ensureView is overridden to
 * create a FileTaskView, which is what makes the casts of view to that type hold. For USB files a
 * one-shot listener is attached on open. It swaps in the plugin entry when a USB path lists, and
 * removes itself after that or after any entry action.
 */
package app.file.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.HomeViewPlugin.ItemListener;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.task.BaseTask;

import app.browser.PathActionListener;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import honor.HonorManager;
import usb.DeviceManager;
import usb.OtgUtils;
import usb.UsbFile;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HomeFilePlugin extends FilePlugin {
    /**
     * The location this plugin opens; its identifier serves as the page url, the plugin id and the
     * card's path.
     */
    private FileItem2 fileInfo;
    private PluginItem pluginInfo;
    /**
     * Set while a one-shot USB listener has been created; registerListener checks it so a second
     * one is never added.
     */
    private PathActionListener listener;

    public HomeFilePlugin(Context context, FileItem2 info) {
        super(context);
        this.fileInfo = info;
    }
    
    /**
     * Does nothing if a listener is already set or no page exists yet, so it must run after
     * ensureView.
     */
    private void registerListener() {
        if (listener != null) {
            return;
        }

        if (view == null) {
            return;
        }
        
        // Refreshes the plugin entry once an OTG path has been loaded
        listener = new PathActionListener() {
            @Override
            public void onEntryDeleted(String path) {
            }

            // Any entry action unregisters the listener, but the field stays set. Later opens
            // therefore won't register again until onDestroy clears it.
            @Override
            public void onEntryAction(String currentPath, int action) {
                ((FileTaskView)view).removeTaskListener(this);
            }

            public void onEntriesChanged(String dirPath, FileItem2 dirItem, final List<FileItem2> items) {
                if (PathUtils2.isUsbPath(dirPath)) {
                    // The cached item is passed as both arguments of swapItems.
                    FooApp.WebWidgetHelper.swapItems(getItemInfo(), getItemInfo());
                    ((FileTaskView)view).removeTaskListener(this);
                }
            }

            @Override
            public void onEntriesSelected(String parentPath, ExtraItem dirItem, List fileList) {
                // A selection is handled as a listing change; dirItem is cast to FileItem2.
                onEntriesChanged(parentPath, (FileItem2) dirItem, fileList);
            }
        };
        ((FileTaskView) view).addTaskListener(listener);
    }

    /**
     * The id and label come from the file, so each storage location gets its own entry id.
     */
    public static PluginItem buildPluginInfo(FileItem2 info) {
        PluginItem p = new PluginItem(3);
        p.id = info.getIdentifier();
        p.hidden = true;
        p.iconRes = R.drawable.home_file;
        p.bgColor = ThemeColorMap.getThemeColor(p.iconRes);
        p.label = info.getTitle2();
        return p;
    }

    /**
     * True for internal or external SD paths; USB paths are not counted.
     */
    public static final boolean isRootPath(String path) {
        return PathUtils2.isInternalPath(path) 
                || PathUtils2.isExternalSdPath(path);
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base class drops the page, because the page can't be reached
        // afterwards.
        if (view != null) {
            ((FileTaskView) view).removeTaskListener(listener);
        }
        listener = null;
        super.onDestroy();
    }

    @Override
    public int openWithArgs(TypedMap data) {
        ensureView();
        dataPath = context.getString(StringIds.file_plugin_keyword);
        HonorManager.getInstance().addHonorProgress("FILE", 1);
        // The url is set on a new TypedMap built from data, so the page opens at fileInfo whatever
        // url the caller passed.
        data = new TypedMap(data);
        data.putValue("url", fileInfo.getIdentifier());
        // Only USB files get the listener, and only once until onDestroy.
        if (fileInfo instanceof UsbFile) {
            registerListener();
        }
        return view.openFromParams(data);
    }

    @Override
    protected void ensureView() {
        if (view == null)
            view = new FileTaskView(context);
    }

    /**
     * With no running tasks it detaches straight away; otherwise it first asks for confirmation.
     * An OtgUtils handle is prepared and disconnected, a USB path without one opens the system
     * storage settings, and any other path just reports success and refreshes devices. A null path
     * does nothing, and exceptions are printed, not thrown.
     */
    public void detachToWindow(View item, final String path) {
        try {
            if (path != null) {
                final OtgUtils usb = OtgUtils.forPath(path);
                if (BaseTask.allTaskFinished()) {
                    if (usb != null) {
                        usb.prepareDetach();
                        usb.disconnect();
                        ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        DeviceManager.getInstance().refresh();
                    } else {
                        if (PathUtils2.isUsbPath(path)) {
                            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                            // When isMiui10Plus holds, the intent names a specific storage
                            // component instead of leaving the choice to the default settings
                            // handler.
                            if(DeviceUtils.isMiui10Plus()){
                                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.optimizecenter.storage.StorageActivity"));
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AndroidUtils.startActivitySafe(FooApp.context, intent);
                            FooApp.WebWidgetHelper.setWindowFlags(true, false);
                        } else {
                            ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                            DeviceManager.getInstance().refresh();
                        }
                        
                    }
                } else {
                    // The confirmation path used while tasks are still running. Unlike the direct
                    // path, it shows no success toast and never sets the device-specific
                    // component.
                    final MessageDialog dialog = new MessageDialog(FooApp.context,
                            FooApp.context.getString(StringIds.action_hint),
                            FooApp.context.getString(StringIds.msg_usb_remove_alert),
                            FloatWindowManager.getUICreatorOf(item));

                    dialog.setPositiveButton(StringIds.button_continue, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (usb != null) {
                                usb.prepareDetach();
                                usb.disconnect();
                                DeviceManager.getInstance().refresh();
                            } else {
                                if (PathUtils2.isUsbPath(path)) {
                                    Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AndroidUtils.startActivitySafe(FooApp.context, intent);
                                    FooApp.WebWidgetHelper.setWindowFlags(true, false);
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setDefaultNegativeButton();
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        LogUtil.logError("###", "############getTalreTroView " + fileInfo.getIdentifier());
        final HomeViewPlugin result = new HomeViewPlugin();
        final FileTalreTroView v = new FileTalreTroView(FooApp.context);
        v.setPath(fileInfo.getIdentifier());
        // External SD and USB locations fetch their listing through a task and get the detach menu
        // icon; other locations get neither.
        final boolean isStoragePath= PathUtils2.isExternalSdPath(fileInfo.getIdentifier()) || PathUtils2.isUsbPath(fileInfo.getIdentifier());
        v.setFetchFromTask(isStoragePath);
        if (isStoragePath) {
            result.setMenuIcon(ResourceUtil.getDrawable(R.drawable.toolbar_detach), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detachToWindow(v, fileInfo.getIdentifier());
                }
                
            });
        }
        result.setListener(new ItemListener() {
            @Override
            public List<PluginItem> getSubItems() {
                // No sub-items. refreshItems attaches the card to the right layout at full size
                // and then refreshes it.
                return null;
            }
            
            @Override
            public void updateData(TypedMap data) {
                v.refresh2();
            }

            @Override
            public void refreshItems() {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                p.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                result.addToRightLayout(v.getView(), p);
                v.refresh2();
            }
        });
        result.setParentView(parent);
        return result;
    }

    @Override
    public PluginItem getItemInfo() {
        // Built lazily once per instance and reused, so swapItems always receives the same object.
        if (pluginInfo == null)
            pluginInfo = buildPluginInfo(fileInfo);
        return pluginInfo;
    }
}
