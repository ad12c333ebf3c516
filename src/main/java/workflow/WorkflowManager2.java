/*
 * Keeps the process-wide list of workflows and folder paths, loaded lazily from files under
 * WORKFLOW_DIR, and saves, renames, lists and removes them. Many accessors check loaded first and
 * call reload or loadFromDir. These walk the directory tree recursively, parse each file into a
 * Workflow and record subfolders; a full reload also adds bundled examples from raw resources. A
 * workflow's description holds its folder path, "" at the root or "/a/b" below it, so its file is
 * WORKFLOW_DIR + description + "/" + name. activityAttached marks workflows that saveWorkflows
 * must write, and folderPaths is locked either alone or inside the workflows monitor, never the
 * reverse.
 */
package workflow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import app.config.GestureConfig;
import app.config.PinStore;
import app.config.QuickAccessManager;
import app.config.ShortcutGroupCache;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceIds;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import workflow2.WfData;
import workflow2.Workflow;
import workflow3.LongValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class WorkflowManager2 {
    /**
     * Loaded workflows in load order; name lookups return the first match.
     */
    private static ArrayList<Workflow> workflows = new ArrayList();
    /**
     * Folder paths relative to WORKFLOW_DIR as loadFromDir records them, e.g. "/a" and "/a/b".
     */
    private static ArrayList<String> folderPaths = new ArrayList();
    public static final String WORKFLOW_DIR;
    /**
     * Set true at the end of loadFromDir; accessors test it to load on first use.
     */
    private static boolean loaded;
    /**
     * Raw resource ids that line up by index with the task_example_names string array.
     */
    private static int[] exampleIds;
    /**
     * Drawing objects for createIconBitmap, created on its first call and reused after that.
     */
    static Canvas iconCanvas;
    static Paint iconPaint;
    static Rect iconBounds;

    /**
     * Exact, case-sensitive comparison with each recorded folder path.
     */
    public static boolean hasFolder(String path) {
        synchronized(folderPaths) {
            for(int i = 0; i < folderPaths.size(); ++i) {
                if (folderPaths.get(i).equals(path)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Appends without checking for a duplicate; hasFolder can be used first.
     */
    public static void addFolder(String path) {
        if (!loaded) {
            reload();
        }

        synchronized(folderPaths) {
            folderPaths.add(path);
        }
    }

    /**
     * When nothing is loaded yet, it loads from disk without bundled examples before appending.
     * Because loaded is then true, a later accessor does not reload and clear the list, so the
     * added workflow stays.
     */
    public static void addWorkflow(Workflow workflow) {
        synchronized(workflows) {
            if (!loaded) {
                loadFromDir(false, null);
            }            workflows.add(workflow);
        }
    }

    // Remembers that this built-in example was removed so it is not recreated on load.
    public static void addExample(String exampleName) {
        String[] exampleNames = ResourceUtil.getStringArray2(ResourceIds2.task_example_names);
        List removedExamples = WfData.getItemsByType(17);

        for(int index = 0; index < exampleNames.length; ++index) {
            // The first case-insensitive name match decides; its array index is stored as a
            // LongValue of type 17, the marker loadExamples reads, and an index already stored is
            // not added twice.
            if (exampleName.equalsIgnoreCase(exampleNames[index])) {
                boolean exists = false;

                for(int j = 0; j < removedExamples.size(); ++j) {
                    if (((LongValue)removedExamples.get(j)).value == index) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    WfData marker = new LongValue(index);
                    marker.type = 17;
                    WfData.add(marker);
                    return;
                }

                return;
            }
        }

    }

    /**
     * Copies by serialising the original into a BinaryBundle and building a new Workflow from it,
     * then sets description on the copy directly. The copy is not added to the list; null is
     * returned when no workflow has that name.
     */
    public static Workflow copyWorkflow(String workflowName) {
        Workflow original;
        if ((original = findWorkflow(workflowName)) == null) {
            return null;
        } else {
            BinaryBundle bundle = new BinaryBundle();
            original.saveTo(bundle);
            Workflow copy = Workflow.create(bundle);
            copy.description = original.description;
            return copy;
        }
    }

    /**
     * activityAttached makes the next saveWorkflows write it; the name is not compared with
     * existing ones, and findWorkflow returns the earliest of equal names.
     */
    public static Workflow createWorkflow(String workflowName) {
        synchronized(workflows) {
            Workflow w = new Workflow();
            w.name = workflowName;
            w.activityAttached = true;
            workflows.add(w);
            return w;
        }
    }

    /**
     * Loads bundled examples for indexes 1 to 3, capped by the name array length, so index 0 is
     * never loaded. An example is skipped when its index is among the type-17 markers. It is also
     * skipped when markers were read and files holds a file of its name, which is then added to
     * existingExamples. Returns true if any example was parsed and added.
     */
    private static boolean loadExamples(File[] files, ArrayList<String> existingExamples) {
        String[] expname = ResourceUtil.getStringArray2(ResourceIds2.task_example_names);
        List removedExamples = WfData.getItemsByType(17);
        boolean added = false;

        for (int index = 1; index < expname.length && index < 4; ++index) {
            boolean missing = true;
            int j;
            if (removedExamples != null) {
                for (j = 0; j < removedExamples.size(); ++j) {
                    if (index == ((LongValue) removedExamples.get(j)).value) {
                        missing = false;
                        break;
                    }
                }
            }

            if (missing && removedExamples != null && files != null) {
                for (j = 0; j < files.length; ++j) {
                    if (expname[index].equalsIgnoreCase(files[j].getName())) {
                        missing = false;
                        existingExamples.add(files[j].getName());
                        break;
                    }
                }
            }

            if (missing) {
                try {
                    byte[] data;
                    // A failing read or parse drops only this example, because the exception is
                    // ignored.
                    if ((data = AndroidUtils.readRawResource(exampleIds[index])) != null) {
                        Workflow example = Workflow.create(BinaryBundle.parse(data));
                        if (example.rootActivity != null) {
                            example.name = expname[index];
                            example.rootActivity.remapArgs(example, new SparseIntArray());
                            // Marked so the saveWorkflows call at the end of loadFromDir writes
                            // the example to disk.
                            example.activityAttached = true;
                            String lang;
                            // Language tag rule: zh becomes zh_CN for country cn and zh_HK for any
                            // other country, e.g. zh with TW gives zh_HK; other languages stay as
                            // returned.
                            if ((lang = LocaleUtils.getLanguage()).equalsIgnoreCase("zh")) {
                                if (LocaleUtils.getCountry().equalsIgnoreCase("cn")) {
                                    lang = "zh_CN";
                                } else {
                                    lang = "zh_HK";
                                }
                            }

                            // A set predefLang keeps the example out of countWorkflows and ties
                            // later disk loads of it to this language.
                            example.predefLang = lang;
                        }

                        // Added even when rootActivity is null, in which case name and predefLang
                        // stay as parsed.
                        workflows.add(example);
                        added = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return added;
    }

    /**
     * Renders the home_assignment image in a 40dp circle, then draws a badge holding the first
     * character of iconText; iconText needs at least one character or charAt throws.
     */
    public static Bitmap createIconBitmap(String iconText, boolean fullBackground) {
        int size = ViewDimens.dpToPx(40);
        CircleImageView circleImageView = new CircleImageView(FooApp.context);
        circleImageView.setImageDrawable(ResourceUtil.getDrawableFromResources(AndroidUtils.getResources(fullBackground), R.drawable.home_assignment));
        circleImageView.setRightCornerImage(null);
        circleImageView.setEnableThemeBitmapBg(!fullBackground);
        circleImageView.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.home_assignment));
        // The view is forced to size by size.
        circleImageView.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        circleImageView.layout(0, 0, size, size);
        Bitmap bitmap = ImageUtils.createViewBitmap(circleImageView, Bitmap.Config.ARGB_8888);
        if (iconCanvas == null) {
            iconCanvas = new Canvas();
            (iconPaint = new Paint()).setAntiAlias(true);
            iconBounds = new Rect();
        }

        iconCanvas.setBitmap(bitmap);
        // Badge geometry: with a 120px bitmap, size becomes 60, radius 30 and the centre (90, 90),
        // so the badge fills the bottom-right quarter and touches the right and bottom edges.
        size /= 2;
        int radius = size / 2;
        float centerX = (float) (size + radius);
        float centerY = (float) (size + radius);
        iconPaint.setColor(ResourceUtil.getColorFromResources(AndroidUtils.getResources(fullBackground), R.color.workflow_sub_icon_bg));
        iconPaint.setStyle(Paint.Style.FILL);
        iconCanvas.drawCircle(centerX, centerY, (float) radius, iconPaint);
        iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        iconPaint.setStrokeWidth(1.0F);
        // -1 is opaque white as an ARGB int.
        iconPaint.setColor(-1);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        char first;
        // Letters and digits are drawn larger than other characters.
        if (!Character.isDigit(first = iconText.charAt(0)) && (97 > first || first > 122) && (65 > first || first > 90)) {
            // ASCII a to z (97 to 122), A to Z (65 to 90) and digits get 18dp text; any other
            // character, e.g. '#' or 'é', gets 14dp.
            size = 14;
        } else {
            size = 18;
        }

        iconPaint.setTextSize((float) ViewDimens.dpToPx(size));
        iconPaint.getTextBounds(iconText, 0, 1, iconBounds);
        // Text bounds are measured from the baseline, so subtracting the midpoint of top and
        // bottom centres the glyph; e.g. top -20 and bottom 0 put the baseline 10px below centerY.
        iconCanvas.drawText(iconText, 0, 1, centerX, centerY - (float) ((iconBounds.bottom + iconBounds.top) / 2), iconPaint);
        // Detaches the bitmap so the shared canvas keeps no reference to it.
        iconCanvas.setBitmap(null);
        return bitmap;
    }

    /**
     * An empty or null folder becomes "", giving WORKFLOW_DIR/name; folder "/a" gives
     * WORKFLOW_DIR/a/name. The cached icon is deleted as well, and neither delete result is
     * checked.
     */
    public static void deleteWorkflowFiles(String wfDesc, String wfName) {
        if (AndroidUtils.isEmpty(wfDesc)) {
            wfDesc = "";
        }

        new File(WORKFLOW_DIR + wfDesc + "/" + wfName).delete();
        new File(WORKFLOW_DIR + "/icons/" + wfName).delete();
    }

    /**
     * Deleting each workflow's cached icon makes loadIcon draw it again on next use.
     */
    public static void clearIconCache() {
        synchronized(workflows) {
            if (!loaded) {
                loadFromDir(false, null);
            }

            if (workflows != null && !workflows.isEmpty()) {
                Iterator iterator = workflows.iterator();

                while(iterator.hasNext()) {
                    Workflow workflow = (Workflow)iterator.next();
                    FileUtils.deletePathRecursive(WORKFLOW_DIR + "/icons/" + workflow.name);
                }
            }
        }
    }

    /**
     * Removes the first workflow whose name equals name exactly. It leaves the list, its file and
     * icon are deleted and its example index is recorded. Gesture, pin and shortcut-group entries
     * of type 32 are cleared, and each store that changed is signalled through WebWidgetHelper.
     */
    public static void removeWorkflow(String name) {
        synchronized (workflows) {
            if (workflows != null && workflows.size() != 0) {
                Workflow wf = null;
                for (int i = 0; i < workflows.size(); ++i) {
                    if (workflows.get(i).name.equals(name)) {
                        wf = workflows.get(i);
                        workflows.remove(i);
                        deleteWorkflowFiles(wf.description, name);
                        addExample(name);
                        if (GestureConfig.clearBinding(name, 32)) {
                            FooApp.WebWidgetHelper.setProperty("iconGestureSetting", null);
                        }

                        if (PinStore.removeActionPin(name, 32)) {
                            FooApp.WebWidgetHelper.setProperty("pin_apps", null);
                        }

                        if (ShortcutGroupCache.removeMatchingItems(name, 32)) {
                            ShortcutGroupCache.saveGroups(null);
                            FooApp.WebWidgetHelper.setProperty("shortcut_group", null);
                        }

                        // A positive propertyId ties the workflow to an installed entry whose
                        // status is reset.
                        if (wf.properties != null && wf.properties.propertyId > 0) {
                            WorkflowRepository.resetInstallStatus(wf.properties.propertyId);
                        }
                        break;
                    }
                }

                // Runs whenever the list is non-empty, even if nothing matched; processes are
                // terminated only for a found workflow.
                QuickAccessManager.removeWorkflow(name);
                if (wf != null) {
                    WorkflowManager.getInstance().terminateWorkflowProcesses(wf);
                }
            }
        }
    }

    /**
     * One trailing slash is stripped, then the folder and all its descendants leave folderPaths;
     * testing path + "/" keeps "/ab" when "/a" is removed.
     */
    public static List removeFolder(String path) {
        if (!loaded) {
            reload();
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        synchronized(folderPaths) {
            Iterator folderIterator = folderPaths.iterator();

            while(true) {
                if (!folderIterator.hasNext()) {
                    break;
                }

                String folder = (String)folderIterator.next();
                if (folder.equals(path) || folder.startsWith(path + "/")) {
                    folderIterator.remove();
                }
            }
        }

        // Returns null when there are no workflows at all, otherwise the workflows in the folder
        // or below it, which may be an empty list.
        synchronized(workflows) {
            if (workflows.size() == 0) {
                return null;
            } else {
                List removed = new ArrayList();
                Iterator workflowIterator = workflows.iterator();

                while(true) {
                    Workflow workflow;
                    do {
                        if (!workflowIterator.hasNext()) {
                            // Removal waits until iteration ends so the list is not changed under
                            // the iterator; removeWorkflow re-enters the workflows monitor this
                            // thread already holds.
                            for(int i = 0; i < removed.size(); ++i) {
                                removeWorkflow(((Workflow)removed.get(i)).name);
                            }

                            return removed;
                        }

                        workflow = (Workflow)workflowIterator.next();
                    } while(!workflow.description.equals(path) && !workflow.description.startsWith(path + "/"));

                    removed.add(workflow);
                }
            }
        }
    }

    // Returns the version of the workflow with the given property id, or -1.
    public static int getIdByType(int propertyId) {
        // The version comes from the first workflow whose properties carry propertyId; workflows
        // without properties are skipped.
        synchronized(workflows) {
            if (!loaded) {
                loadFromDir(false, null);
            }

            Iterator iterator = workflows.iterator();

            while(true) {
                WorkflowProperty property;
                do {
                    if (!iterator.hasNext()) {
                        return -1;
                    }
                    Workflow workflow = (Workflow)iterator.next();
                    property = workflow.properties;
                } while(property == null || property.propertyId != propertyId);

                return property.version;
            }
        }
    }

    /**
     * An empty name yields null; matching is exact and case-sensitive and the first match wins.
     */
    public static Workflow findWorkflow(String name) {
        if (!loaded) {
            reload();
        }

        if (AndroidUtils.isEmpty(name)) {
            return null;
        } else {
            synchronized(workflows) {
                if (workflows.size() == 0) {
                    return null;
                } else {
                    for(int i = 0; i < workflows.size(); ++i) {
                        if (name.equals(workflows.get(i).name)) {
                            return workflows.get(i);
                        }
                    }

                    return null;
                }
            }
        }
    }

    /**
     * Reads the cached PNG at WORKFLOW_DIR/icons/name. When the file is missing or cannot be
     * decoded, it draws an icon from the name's first character and caches it at quality 100. Any
     * exception, including one from an empty name, is logged and gives null.
     */
    public static Bitmap loadIcon(String name) {
        try {
            Bitmap bitmap;
            File file;
            if ((file = new File(WORKFLOW_DIR + "/icons/" + name)).exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                bitmap = null;
            }

            // Creates the icons folder before anything is saved into it.
            if (!(file = new File(WORKFLOW_DIR + "/icons")).exists()) {
                file.mkdirs();
            }

            if (bitmap == null) {
                bitmap = createIconBitmap(name, false);
                ImageUtils.saveBitmap(bitmap, WORKFLOW_DIR + "/icons/" + name, Bitmap.CompressFormat.PNG, 100);
            }

            return bitmap;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "exception", e);
            return null;
        }
    }

    /**
     * Same search as getIdByType, but returns the workflow itself, or null.
     */
    public static Workflow findByType(int propertyId) {
        synchronized(workflows) {
            if (!loaded) {
                loadFromDir(false, null);
            }

            Iterator iterator = workflows.iterator();

            while(true) {
                Workflow workflow;
                WorkflowProperty property;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    workflow = (Workflow)iterator.next();
                } while((property = workflow.properties) == null || property.propertyId != propertyId);

                return workflow;
            }
        }
    }

    /**
     * The listMatchingWorkflows call triggers a load when needed; the copy it returns is
     * discarded.
     */
    public static List getWorkflowNames(boolean lowercase) {
        listMatchingWorkflows(null);
        List result = new ArrayList();
        synchronized(workflows) {
            Iterator iterator = workflows.iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Workflow workflow = (Workflow)iterator.next();
                result.add(lowercase ? workflow.name.toLowerCase() : workflow.name);
            }
        }

        return result;
    }

    /**
     * Counts workflows with no predefLang, which leaves out examples that got one; with userOnly,
     * a workflow must also have autoStart set. Any exception yields 0.
     */
    public static int countWorkflows(boolean userOnly) {
        try {
            int total = 0;
            synchronized(workflows) {
                if (!loaded) {
                    loadFromDir(false, null);
                }

                Iterator iter = workflows.iterator();
                while(iter.hasNext()) {
                    Workflow wf = (Workflow)iter.next();
                    if (AndroidUtils.isEmpty(wf.predefLang) && (!userOnly || wf.autoStart)) {
                        ++total;
                    }
                }
            }
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns direct children only: for path "/a", "/a/b" is returned but "/a/b/c" and "/a" itself
     * are not. An empty or null path means the root, whose children look like "/x".
     */
    public static List listSubFolders(String path) {
        if (!loaded) {
            reload();
        }

        if (AndroidUtils.isEmpty(path)) {
            path = "/";
        }

        String prefix;
        if (!path.endsWith("/")) {
            prefix = path + "/";
        } else {
            prefix = path;
        }

        List result = new ArrayList();
        synchronized(folderPaths) {
            for(int i = 0; i < folderPaths.size(); ++i) {
                String folder;
                if (!(folder = folderPaths.get(i)).equalsIgnoreCase(path) && folder.startsWith(prefix) && folder.substring(prefix.length()).indexOf("/") == -1) {
                    result.add(folder);
                }
            }

            return result;
        }
    }

    /**
     * With null data it returns a copy of all workflows. Otherwise it returns those without
     * autoStart that have a MIME type matching data. That result is null when none match but an
     * empty list when there are no workflows.
     */
    public static List listMatchingWorkflows(String data) {
        if (!loaded) {
            reload();
        }

        List result = new ArrayList();
        List matching;
        if (data == null) {
            synchronized(workflows) {
                result.addAll(workflows);
            }
            return result;
        } else {
            synchronized(workflows) {
                if (workflows.size() == 0) {
                    return result;
                } else {
                    matching = new ArrayList();

                    for(int i = 0; i < workflows.size(); ++i) {
                        Workflow workflow;
                        if (!(workflow = workflows.get(i)).autoStart && workflow.mimeTypes != null && workflow.mimeTypes.size() != 0) {
                            for(int j = 0; j < workflow.mimeTypes.size(); ++j) {
                                if (FileTypes.mimeTypeMatches((String)workflow.mimeTypes.get(j), data)) {
                                    matching.add(workflow);
                                    break;
                                }
                            }
                        }
                    }

                    if (matching.size() == 0) {
                        matching = null;
                    }

                    return matching;
                }
            }
        }
    }

    /**
     * An empty parent means the root, where description "" matches, and one trailing slash is
     * dropped. Direct members match by case-insensitive description. With includeSubtree,
     * descendants with the prefix parentPath + "/" match too, and at the root every workflow does.
     */
    public static List listWorkflowsIn(String parentPath, boolean includeSubtree) {
        if (!loaded) {
            reload();
        }

        List result = new ArrayList();
        if (workflows.size() <= 0) {
            return result;
        } else {
            synchronized(workflows) {
                boolean rootLevel = AndroidUtils.isEmpty(parentPath);
                if (rootLevel) {
                    parentPath = "";
                } else if (parentPath.endsWith("/")) {
                    parentPath = parentPath.substring(0, parentPath.length() - 1);
                }

                String prefix = parentPath + "/";
                for(int i = 0; i < workflows.size(); ++i) {
                    Workflow workflow;
                    if (AndroidUtils.equalsIgnoreCaseNullable((workflow = workflows.get(i)).description, parentPath)) {
                        result.add(workflow);
                    } else if (includeSubtree && (rootLevel || workflow.description.startsWith(prefix))) {
                        result.add(workflow);
                    }
                }

                return result;
            }
        }
    }

    /**
     * True when some workflow without autoStart declares at least one MIME type, the same set
     * listMatchingWorkflows filters from.
     */
    public static boolean hasUsableWorkflow() {
        boolean result = false;
        if (!loaded) {
            reload();
        }

        synchronized(workflows) {
            for(int i = 0; i < workflows.size(); ++i) {
                if (workflows.get(i).mimeTypes != null && workflows.get(i).mimeTypes.size() > 0 && !workflows.get(i).autoStart) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Clears both lists and loads everything again including bundled examples, locking workflows
     * before folderPaths.
     */
    private static void reload() {
        synchronized(workflows) {
            workflows.clear();
            synchronized(folderPaths) {
                folderPaths.clear();
            }
            (new File(WORKFLOW_DIR)).mkdirs();
            loadFromDir(true, null);
        }
    }

    /**
     * Loads WORKFLOW_DIR + dirPath and recurses into subfolders with dirPath "/name", "/name/sub"
     * and so on; only the top call of reload passes withExamples.
     */
    private static void loadFromDir(boolean withExamples, String dirPath) {
        synchronized(workflows) {
            if (dirPath == null) {
                dirPath = "";
            }

            File dir = new File(WORKFLOW_DIR + dirPath);
            File[] files = null;

            try {
                // A failure leaves files null, so nothing from disk is loaded for this folder.
                files = dir.listFiles();
            } catch (Exception ignored) {
            }

            boolean examplesAdded = false;

            try {
                ArrayList existingExamples = new ArrayList();
                if (withExamples) {
                    examplesAdded = loadExamples(files, existingExamples);
                } else {
                    examplesAdded = false;
                }

                String lang = LocaleUtils.getLanguage();
                // Same language tag rule as in loadExamples.
                if (lang.equalsIgnoreCase("zh")) {
                    if (LocaleUtils.getCountry().equalsIgnoreCase("cn")) {
                        lang = "zh_CN";
                    } else {
                        lang = "zh_HK";
                    }
                }

                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; ++i) {
                        if (files[i].isFile()) {
                            try {
                                Workflow workflow = Workflow.create(BinaryBundle.parse(FileUtils.readFileBytes(files[i].getAbsolutePath())));
                                LogUtil.logError("EEE", files[i].getName() + ", workflow:" + workflow.name + ", first Activity:" + workflow.rootActivity);

                                // When the file name differs from the stored name, the file name
                                // wins and the workflow is marked to be saved under it.
                                if (!files[i].getName().equalsIgnoreCase(workflow.name)) {
                                    workflow.name = files[i].getName();
                                    workflow.activityAttached = true;
                                }

                                // Workflows made for another language are skipped, except bundled examples already on disk.
                                if (AndroidUtils.isEmpty(workflow.predefLang) || workflow.predefLang.equalsIgnoreCase(lang) || existingExamples.contains(files[i].getName())) {
                                    boolean exists = false;

                                    // Names are compared case-insensitively, and the copy loaded
                                    // first is kept, including an example added earlier in this
                                    // call.
                                    for(int j = 0; j < workflows.size(); ++j) {
                                        if (workflows.get(j).name.equalsIgnoreCase(workflow.name)) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists) {
                                        LogUtil.logError("EEE", "workflow added");
                                        workflows.add(workflow);
                                        // The folder path becomes the description, "" at the root.
                                        workflow.description = dirPath;
                                    }
                                }

                                // The file's timestamp is set even when the workflow was skipped
                                // above.
                                workflow.timestamp = files[i].lastModified();
                            } catch (Exception e) {
                                LogUtil.logErrorThrowable("EEE", "load workflow exception", e);
                            }
                        } else if (!files[i].getName().equals("icons") && !files[i].getName().equals("process") && files[i].isDirectory()) {
                            String subPath = dirPath + "/" + files[i].getName();
                            synchronized(folderPaths) {
                                folderPaths.add(subPath);
                            }
                            loadFromDir(false, subPath);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "workflow load exception", e);
            }

            // Set at the end of every call, recursive ones included.
            loaded = true;
            // New examples carry activityAttached, so this writes them to disk; loaded is already
            // true, so saveWorkflows does not reload.
            if (examplesAdded) {
                saveWorkflows(null);
            }

            return;
        }
    }

    /**
     * Reloads from disk only when a load has already happened; otherwise the next accessor loads
     * lazily.
     */
    public static void ensureLoaded() {
        if (loaded) {
            reload();
        }

    }

    /**
     * Rewrites the old prefix in folder paths and descriptions: with oldPath "/a" and newPath
     * "/b", "/a/c" becomes "/b/c" and "/ab" is untouched. Only values in memory change here.
     */
    public static void renameFolder(String oldPath, String newPath) {
        synchronized(folderPaths) {
            for(int i = 0; i < folderPaths.size(); ++i) {
                String folder;
                if ((folder = folderPaths.get(i)).equals(oldPath)) {
                    folderPaths.set(i, newPath);
                } else if (folder.startsWith(oldPath + "/")) {
                    folder = newPath + folder.substring(oldPath.length());
                    folderPaths.set(i, folder);
                }
            }
        }

        synchronized(workflows) {
            if (workflows.size() == 0) {
                return;
            } else {
                Iterator iterator = workflows.iterator();

                while(true) {
                    while(iterator.hasNext()) {
                        Workflow workflow = (Workflow)iterator.next();
                        if (workflow.description.equals(oldPath)) {
                            workflow.description = newPath;
                        } else if (workflow.description.startsWith(oldPath + "/")) {
                            workflow.description = newPath + workflow.description.substring(oldPath.length());
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Writes each workflow that has activityAttached, only the one with that exact name when name
     * is non-null. The old file is deleted and the serialised bundle written. On success the
     * timestamp updates and the flag clears; on failure the flag stays set for the next save.
     */
    public static void saveWorkflows(String name) {
        synchronized(workflows) {
            if (!loaded) {
                reload();
            }

            (new File(WORKFLOW_DIR)).mkdirs();

            for (int i = 0; i < workflows.size(); ++i) {
                if ((name == null || workflows.get(i).name.equals(name)) && workflows.get(i).activityAttached) {
                    File file = new File(WORKFLOW_DIR + (AndroidUtils.isEmpty(workflows.get(i).description) ? "" : workflows.get(i).description) + "/" + workflows.get(i).name);
                    file.delete();
                    BinaryBundle bundle = new BinaryBundle();
                    workflows.get(i).saveTo(bundle);

                    try {
                        FileUtils.writeBytes(file, bundle.toBytes());
                        workflows.get(i).timestamp = System.currentTimeMillis();
                        workflows.get(i).activityAttached = false;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable("EEE", "save exception:", e);
                    }
                }
            }

        }
    }

    static {
        // Workflow files live under the app directory; folders below it map to descriptions.
        WORKFLOW_DIR = PathUtils2.getAppDir() + "/data/workflows";
        loaded = false;
        exampleIds = new int[]{ResourceIds.example1, ResourceIds.example2, ResourceIds.example3, ResourceIds.example4};
        iconCanvas = null;
        iconPaint = null;
        iconBounds = null;
    }
}
