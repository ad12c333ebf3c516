/*
 * Represents a chosen app as workflow data, holding its package, label, an optional archive path
 * and an optional activity. canMerge tests for the same app and acceptsChild tests for
 * containment, both against other app items or plain text, with "all" acting as a wildcard package
 * or activity. getChild returns attributes by index in the order of the attributes table. For
 * version and size it asks the app cache for an installed entry first and falls back to the
 * archive file. storeTo and loadFrom save and restore package, label, path and activity under
 * fixed bundle keys.
 */
package workflow3;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galnono.android.FooApp;

import java.io.File;

import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class AppItem extends WfData {

    public String  pkg;
    public String  label;
    public String  path;
    public String activity;
    /** User profile the picked app belongs to. */
    public int profileId;

    /**
     * Fills only package and label, so path and activity stay null: getName then returns the bare
     * label and storeTo skips those keys.
     */
    public AppItem(String mp, String la) {
        super(5);
        pkg = mp;
        label = la;
    }

    /**
     * Position i labels what getChild(i) returns: package and name come back as text, version as
     * text, size as a LongValue, the file as a FileCondition and activities as a ListValue.
     */
    public static Option[] attributes = new Option[6];
    static {
        Option o = new Option();
        o.value = 1;
        o.label = ResourceUtil.getString(StringResources.package_name);
        attributes[0] = o;

        o = new Option();
        o.value = 1;
        o.label = ResourceUtil.getString(StringResources.name);
        attributes[1] = o;

        o = new Option();
        o.value = 1;
        o.label = ResourceUtil.getString(StringResources.version);
        attributes[2] = o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.size);
        attributes[3] = o;

        o = new Option();
        o.value = 8;
        o.label = ResourceUtil.getString(StringResources.app_plugin_name) + " " + ResourceUtil.getString(StringResources.file);
        attributes[4] = o;

        o = new Option();
        o.value = 11;
        o.label = "Activity";
        attributes[5] = o;
    }

    /**
     * For a value of another kind, a NotifyValue decides through its own canMerge with the roles
     * reversed. A wildcard "all" package never matches text. A type-1 value is read as Text and
     * matches only when it equals the package or the label exactly, and any other kind is
     * rejected.
     */
    @Override
    public boolean canMerge(WfData data) {
        if (!this.matches(data)) {
            if (data instanceof NotifyValue) {
                return ((NotifyValue)data).canMerge(this);
            }

            if (this.pkg.equals("all")) {
                return false;
            }

            if (data.type == 1) {
                return this.pkg.equals(((Text) data).text) || this.label.equals(((Text) data).text);
            }
            return false;
        }


        // With an activity set, packages must match ignoring case and so must activities, unless
        // either side's activity is "all"; for example com.x with "all" merges with com.x/.Main
        // but not with com.y/.Main.
        if (!AndroidUtils.isEmpty(activity)) {
            return this.pkg.equalsIgnoreCase(((AppItem)data).pkg) && (activity.equalsIgnoreCase(((AppItem)data).activity) || activity.equals("all") || "all".equals(((AppItem)data).activity));
        }


        // Without an activity, packages are compared case-sensitively and "all" on either side
        // matches any package.
        if (!this.pkg.equals("all")
        && !this.pkg.equals(((AppItem) data).pkg)
        && !"all".equals(((AppItem)data).pkg)) {
            return false;
        }

        return true;

    }

    /**
     * Tests substrings rather than equality. For an app item, any of the four package/label cross
     * checks is enough, so a package "com.example.mail" accepts an item labelled "mail". Text is
     * accepted when it occurs in the package or the label, unless this package is "all".
     */
    @Override
    public boolean acceptsChild(WfData data) {
        if (!this.matches(data)) {
            if (this.pkg.equals("all"))
                return false;

            if (data.type == 1) {
                return this.pkg.contains(((Text) data).text) || this.label.contains(((Text) data).text);
            }
            return false;
        }

        return this.pkg.contains(((AppItem) data).pkg) || this.pkg.contains(((AppItem) data).label)
                || this.label.contains(((AppItem) data).pkg) || this.label.contains(((AppItem) data).label);
    }

    /**
     * Leaves every field null until loadFrom or a direct assignment fills them.
     */
    public AppItem() {
        super(5);
    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        bb.putString("wf_data_app_pkg",pkg);
        bb.putString("wf_data_app_label",label);
        // Path and activity are written only when non-empty, and loadFrom reads their absent keys
        // back as null.
        if (!AndroidUtils.isEmpty(path))
            bb.putString("wf_data_app_path",path);
        if (!AndroidUtils.isEmpty(activity))
            bb.putString("wf_data_app_activity",activity);
    }

    @Override
    public String getName() {
        // Appends the activity in parentheses, shown as the localized any-app text when it is
        // "all"; for example a label Mail with activity .Compose gives "Mail(.Compose)".
        if (AndroidUtils.isEmpty(this.activity)) {
            return this.label;
        } else {
            return this.label + "("+("all".equals(this.activity)?ResourceUtil.getString(StringResources.task_app_any):this.activity)+")";
        }

    }

    /**
     * Indices 2 to 4 look up an installed app whose cache key starts with the package and fall
     * back to the path. The method returns null when neither source applies or the index is
     * unknown.
     */
    @Override
    public WfData getChild(int idx) {
        if (idx == 0) {
            return new Text(pkg);
        } else if (idx == 1) {
            return new Text(label);
        } else if (idx == 2) {
            AppCache.AppItem ai= AppCache.findItemByKeyPrefix(pkg);
            if (ai != null) {
                return new Text(ai.versionName);
            } else if (path != null && new File(path).exists()) {
                PackageInfo pi = PackageUtils.getArchivePackageInfo(path);
                return new Text(pi.versionName);
            }
        } else if (idx == 3) {
            AppCache.AppItem ai= AppCache.findItemByKeyPrefix(pkg);
            if (ai != null) {
                // Size is the byte length of the installed app's source file.
                return new LongValue(new File(ai.sourceDir).length());
            } else if (path != null && new File(path).exists()) {
                return new LongValue(new File(path).length());
            }
        } else if (idx == 4) {
            AppCache.AppItem ai= AppCache.findItemByKeyPrefix(pkg);
            if (ai != null) {
                // Unlike indices 2 and 3, the path is used here without checking that the file
                // exists.
                return new FileCondition(ai.sourceDir);
            } else if (path != null) {
                return new FileCondition(path);
            }
        } else if (idx == 5) {
            // Lists the package's exported, enabled activities as Text with textType 3. Any
            // failure, such as an unknown package, yields null, while a failure on one activity
            // only skips that entry.
            try {
                PackageInfo pi = FooApp.context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    ListValue ret = new ListValue();
                    for (int i = 0; pi.activities != null && i < pi.activities.length; i++) {
                        try {
                            ActivityInfo ai = pi.activities[i];
                            if (ai.exported && ai.enabled) {
                                Text act = new Text(ai.name);
                                act.textType = 3;
                                ret.addItem(act);
                            }
                        } catch (Exception e) {
                        }
                    }

                    return ret;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        pkg = (String) bb.get("wf_data_app_pkg", null);
        label = (String) bb.get("wf_data_app_label", null);
        path = (String) bb.get("wf_data_app_path", null);
        activity = (String) bb.get("wf_data_app_activity", null);
    }
}
