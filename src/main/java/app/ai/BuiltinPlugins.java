/*
 * Registers one ActionOpen for each built-in plugin, system action and saved workflow, so each can
 * later be matched by name and run. init walks a fixed list. Plugin and action entries go through
 * addPluginEntry into addTaskEntry, whose action opens the plugin by key through the web widget
 * helper. Workflows go through addCustomTask, whose action starts or stops the named workflow.
 * After init, handleCommand keeps the workflow registrations in step by dropping and re-adding
 * entries when a rename or delete message arrives.
 */
package app.ai;

import android.content.Context;
import android.widget.Toast;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.ClipboardPlugin;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.PluginBase;

import app.actions.AppPlugin;
import app.action.ActionMatcher;
import app.action.ActionOpen;
import app.download.ui.DownloadPluginProvider;
import app.file.ui.FilePlugin;
import app.filetype.HistoryPlugin;
import app.guide.GuidePlugin;
import app.picture.PicturePlugin;
import app.plugin.action.ActionPlugin;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.workflow.WorkflowPlugin;
import bookmark2.BookmarkPlugin;
import diskusage.DiskUsagePlugin;
import ftpserver.plugin.FtpServerPlugin;
import music.MusicPlugin;
import plugin.document.DocumentPlugin;
import plugin.weather.WeatherPlugin;
import video.VideoPlugin;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Workflow;

import java.util.List;

/**
 * 注册内置插件列表。
 * 为每个可用的插件创建 ActionOpen 并注册。
 */
public abstract class BuiltinPlugins {

    /**
     * Set true only after every registration in init has run; if any step throws before that, the
     * flag stays false and the next init call repeats the whole list from the first entry.
     */
    private static boolean initialized = false;

    public static void init() {
        if (initialized) return;

        // The application-wide context is read once here and passed to each getPluginInfo lookup;
        // the disk usage entry below reads FooApp.context directly instead.
        Context ctx = FooApp.context;

        // Each entry pairs a localized label from ResourceUtil with the key that addTaskEntry's
        // action later hands to openPlugin, plus the icon and background colour taken from the
        // plugin's own info; the last two ints go unchanged to the ActionOpen type and the
        // ActionMatcher match mode.
        addPluginEntry(ResourceUtil.getString(R.string.guideline_plugin_name), "guide",
                GuidePlugin.getPluginInfo(ctx).iconRes, GuidePlugin.getPluginInfo(ctx).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.history), "HISTORY",
                HistoryPlugin.getPluginInfo(ctx).iconRes, HistoryPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.favorite), "BOOKMARK",
                BookmarkPlugin.getPluginInfo(ctx).iconRes, BookmarkPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.app_plugin_name), "app",
                AppPlugin.getPluginInfo(ctx).iconRes, AppPlugin.getPluginInfo(ctx).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.clipboard), "clipboard",
                ClipboardPlugin.getPluginInfo(ctx).iconRes, ClipboardPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.note), "note",
                com.galnono.android.modules.note.NotePlugin.getPluginInfo(ctx).iconRes, com.galnono.android.modules.note.NotePlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.weather_plugin_name), "weather",
                WeatherPlugin.getPluginInfo(ctx).iconRes, WeatherPlugin.getPluginInfo(ctx).bgColor,
                2, 1);

        // For system actions the same numeric id is passed to toActionKey for the key and to
        // getOrCreateAction for the icon and colour, so in each entry the id must be changed in
        // all three places together.
        addPluginEntry(ResourceUtil.getString(R.string.screenrecorder), ActionPlugin.toActionKey(17),
                ActionPlugin.getOrCreateAction(17).iconRes, ActionPlugin.getOrCreateAction(17).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.region_screenrecorder), ActionPlugin.toActionKey(18),
                ActionPlugin.getOrCreateAction(18).iconRes, ActionPlugin.getOrCreateAction(18).bgColor,
                0, 1);

        addPluginEntry(ResourceUtil.getString(R.string.screenshot), ActionPlugin.toActionKey(15),
                ActionPlugin.getOrCreateAction(15).iconRes, ActionPlugin.getOrCreateAction(15).bgColor,
                0, 0);
        addPluginEntry(ResourceUtil.getString(R.string.long_screenshot), ActionPlugin.toActionKey(16),
                ActionPlugin.getOrCreateAction(16).iconRes, ActionPlugin.getOrCreateAction(16).bgColor,
                0, 1);

        addPluginEntry(ResourceUtil.getString(R.string.flashlight), ActionPlugin.toActionKey(24),
                ActionPlugin.getOrCreateAction(24).iconRes, ActionPlugin.getOrCreateAction(24).bgColor,
                0, 2);

        addPluginEntry(ResourceUtil.getString(R.string.alipay_scan), ActionPlugin.toActionKey(37),
                ActionPlugin.getOrCreateAction(37).iconRes, ActionPlugin.getOrCreateAction(37).bgColor,
                1, 1);
        addPluginEntry(ResourceUtil.getString(R.string.alipay_pay_code), ActionPlugin.toActionKey(36),
                ActionPlugin.getOrCreateAction(36).iconRes, ActionPlugin.getOrCreateAction(36).bgColor,
                1, 1);
        addPluginEntry(ResourceUtil.getString(R.string.wf_screen_op_wechat_scan), ActionPlugin.toActionKey(35),
                ActionPlugin.getOrCreateAction(35).iconRes, ActionPlugin.getOrCreateAction(35).bgColor,
                1, 1);

        addPluginEntry(ResourceUtil.getString(R.string.gesture_open_last_app_desc), ActionPlugin.toActionKey(7),
                ActionPlugin.getOrCreateAction(7).iconRes, ActionPlugin.getOrCreateAction(7).bgColor,
                1, 2);

        addPluginEntry(ResourceUtil.getString(R.string.file), "file",
                FilePlugin.getPluginInfo(ctx).iconRes, FilePlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.picture_plugin_name), "picture",
                PicturePlugin.getPluginInfo(ctx).iconRes, PicturePlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.video_plugin_name), "video",
                VideoPlugin.getPluginInfo(ctx).iconRes, VideoPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.music_plugin_name), "music",
                MusicPlugin.getPluginInfo(ctx).iconRes, MusicPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.document_plugin_name), "document",
                DocumentPlugin.getPluginInfo(ctx).iconRes, DocumentPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.ftpserver_plugin_name), "ftpsvr",
                FtpServerPlugin.getPluginInfo(ctx).iconRes, FtpServerPlugin.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.download_manager), "DOWNLOAD_MGR",
                DownloadPluginProvider.getPluginInfo(ctx).iconRes, DownloadPluginProvider.getPluginInfo(ctx).bgColor,
                0, 0);

        addPluginEntry(ResourceUtil.getString(R.string.gesture_recent_desc), ActionPlugin.toActionKey(4),
                ActionPlugin.getOrCreateAction(4).iconRes, ActionPlugin.getOrCreateAction(4).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.gesture_notify_desc), ActionPlugin.toActionKey(5),
                ActionPlugin.getOrCreateAction(5).iconRes, ActionPlugin.getOrCreateAction(5).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.show_last_notification), ActionPlugin.toActionKey(19),
                ActionPlugin.getOrCreateAction(19).iconRes, ActionPlugin.getOrCreateAction(19).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.action_back), ActionPlugin.toActionKey(2),
                ActionPlugin.getOrCreateAction(2).iconRes, ActionPlugin.getOrCreateAction(2).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.action_home), ActionPlugin.toActionKey(3),
                ActionPlugin.getOrCreateAction(3).iconRes, ActionPlugin.getOrCreateAction(3).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.app_switcher), ActionPlugin.toActionKey(8),
                ActionPlugin.getOrCreateAction(8).iconRes, ActionPlugin.getOrCreateAction(8).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.main_window), ActionPlugin.toActionKey(9),
                ActionPlugin.getOrCreateAction(9).iconRes, ActionPlugin.getOrCreateAction(9).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.lock_screen), ActionPlugin.toActionKey(10),
                ActionPlugin.getOrCreateAction(10).iconRes, ActionPlugin.getOrCreateAction(10).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.action_mode_paste), ActionPlugin.toActionKey(12),
                ActionPlugin.getOrCreateAction(12).iconRes, ActionPlugin.getOrCreateAction(12).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.setting_main_icon), ActionPlugin.toActionKey(14),
                ActionPlugin.getOrCreateAction(14).iconRes, ActionPlugin.getOrCreateAction(14).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.system_quick_settings), ActionPlugin.toActionKey(25),
                ActionPlugin.getOrCreateAction(25).iconRes, ActionPlugin.getOrCreateAction(25).bgColor,
                1, 1);

        addPluginEntry(ResourceUtil.getString(R.string.gesture_long_press_power), ActionPlugin.toActionKey(41),
                ActionPlugin.getOrCreateAction(41).iconRes, ActionPlugin.getOrCreateAction(41).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.gesture_split_screen), ActionPlugin.toActionKey(40),
                ActionPlugin.getOrCreateAction(40).iconRes, ActionPlugin.getOrCreateAction(40).bgColor,
                1, 0);

        addPluginEntry(ResourceUtil.getString(R.string.switch_inputmethod), ActionPlugin.toActionKey(43),
                ActionPlugin.getOrCreateAction(43).iconRes, ActionPlugin.getOrCreateAction(43).bgColor,
                1, 0);

        // The disk usage entry is the only one registered with arguments: a map carrying the
        // storage root under url, which addTaskEntry passes to openPlugin on each run.
        TypedMap diskUsageArgs = new TypedMap();
        diskUsageArgs.putValue("url", StoragePaths.sdcardPath);
        addTaskEntry(ResourceUtil.getString(R.string.disk_usage), "disk_usage",
                DiskUsagePlugin.getPluginInfo(FooApp.context).iconRes, DiskUsagePlugin.getPluginInfo(FooApp.context).bgColor,
                1, 0, diskUsageArgs);

        // Saved workflows are registered after the fixed entries; a null list or null items are
        // skipped, and each remaining workflow is registered under its name through addCustomTask.
        List<Workflow> workflows = WorkflowManager2.listMatchingWorkflows(null);
        if (workflows != null) {
            for (Workflow w : workflows) {
                if (w == null) continue;
                addCustomTask(w.name, 1, 0);
            }
        }

        initialized = true;
    }

    // 任务被重命名或删除时，更新已注册的 ActionOpen
    public static void handleCommand(int msgId, TypedMap data) {
        // A null payload is ignored. For 801 both from and to must be present: the prefixed old
        // key is unregistered and a fresh entry is built for the new name, so from A to B removes
        // the prefixed A key and registers the prefixed B key; if either value is missing, nothing
        // happens.
        if (data != null) {
            if (msgId == 801) {
                String oldKey = data.getString("from");
                String newKey = data.getString("to");
                if (oldKey != null && newKey != null) {
                    ActionOpen.unregister(WorkflowPlugin.addWorkflowPrefix(oldKey));
                    addCustomTask(newKey, 1, 0);
                    return;
                }
            } else if (msgId == 800) {
                // For 800 the value under Workflow is unregistered as given, with no prefix added
                // here, unlike the rename branch.
                ActionOpen.unregister(data.getString("Workflow"));
            }
        }
    }

    /**
     * Entries without extra arguments pass null, so the action built in addTaskEntry creates a new
     * empty map on each run.
     */
    private static void addPluginEntry(String name, String key, int iconId, int bgColorId, int type, int matchType) {
        addTaskEntry(name, key, iconId, bgColorId, type, matchType, null);
    }

    private static void addTaskEntry(final String name, final String key, int iconId, int bgColorId, int type, int matchType, final TypedMap args) {
        // The anonymous action only captures key and args; nothing is opened at registration, only
        // when execute runs.
        ActionOpen action = new ActionOpen(type, new ActionMatcher(name, matchType)) {
            @Override
            public boolean execute() {
                // When args is non-null, every run reuses the same map instance, so
                // startByActivity is overwritten in it each time rather than added to a copy.
                TypedMap argsToPass = args;
                if (argsToPass == null) {
                    argsToPass = new TypedMap();
                }
                // startByActivity is true exactly when the web widget is not currently showing;
                // for example, a trigger that fires while the widget is closed passes true.
                argsToPass.putValue("startByActivity", !FooApp.WebWidgetHelper.isShowing());
                FooApp.WebWidgetHelper.openPlugin(key, argsToPass);
                // Reports success once openPlugin has been called; nothing here checks whether the
                // plugin actually opened.
                return true;
            }
        };
        // Key and icon are set after construction and before register, so the action already
        // carries them when it is registered.
        action.setKey(key);
        action.setIconRes(iconId, bgColorId);
        ActionOpen.register(action);
    }

    private static void addCustomTask(final String workflowName, int type, int matchType) {
        // The workflow item is looked up once at registration; execute re-reads only the workflow,
        // by the item's id with the prefix stripped, so a renamed workflow needs the handleCommand
        // path to rebuild this entry.
        final PluginBase.PluginItem item = WorkflowPlugin.getWorkflowItem(workflowName);
        ActionOpen action = new ActionOpen(type, new ActionMatcher(workflowName, matchType)) {
            @Override
            public boolean execute() {
                Workflow workflow = WorkflowManager2.findWorkflow(WorkflowPlugin.stripWorkflowPrefix(item.id));
                // An enabled workflow is treated as a toggle: when isPrefixed is false it is
                // cancelled and a stop toast is shown; when it is true, nothing is cancelled and
                // only the started toast is shown.
                if (TaskUtils.isTaskEnabled(workflow)) {
                    if (!isPrefixed()) {
                        WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
                        ToastUtils.show(ResourceUtil.getString(R.string.custom_task) + ": " + workflowName + ResourceUtil.getString(R.string.action_stop), Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(ResourceUtil.getString(R.string.custom_task) + ": " + workflowName + ResourceUtil.getString(R.string.started), Toast.LENGTH_LONG);
                    }
                } else {
                    // Starting the workflow and showing its toast are wrapped in one Runnable, so
                    // the same steps can either run at once or be handed to ensurePowerWhitelist.
                    Runnable startAction = new Runnable() {
                        @Override
                        public void run() {
                            WorkflowManager.getInstance().startWorkflow(workflow, null);
                            ToastUtils.show(ResourceUtil.getString(R.string.custom_task) + ": " + workflowName + ResourceUtil.getString(R.string.started), Toast.LENGTH_LONG);
                        }
                    };
                    // Auto-start workflows go through ensurePowerWhitelist with startAction as its
                    // callback argument; all others start immediately on the calling thread.
                    if (workflow.autoStart) {
                        TaskUtils.ensurePowerWhitelist(workflow, null, startAction);
                    } else {
                        startAction.run();
                    }
                }
                return true;
            }
        };
        // The registered key is the prefixed workflow name, the same form the 801 branch builds
        // when it unregisters the old entry.
        action.setKey(WorkflowPlugin.addWorkflowPrefix(workflowName));
        action.setIconRes(item.iconRes, item.bgColor);
        ActionOpen.register(action);
    }
}
