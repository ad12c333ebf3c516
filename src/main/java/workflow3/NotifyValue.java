/*
 * Describes a notification as workflow data of type 30, made of a package name and an optional map
 * of extras. Its two children, the package as Text and the extras map, follow descriptors, whose
 * option values carry the Text and MapValue type codes. canMerge treats the package name "all" as
 * a wildcard on either side.
 */
package workflow3;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.StoragePaths;
import workflow2.WfData;

public class NotifyValue extends WfData {
    public String packageName;
    public MapValue extras;

    public static Option[] descriptors = new Option[2];

    static {
        Option packageOption = new Option();
        packageOption.value = 1;
        packageOption.label = ResourceUtil.getString(StringResources.set_ringtone_notification) + StoragePaths.separator + ResourceUtil.getString(StringResources.package_name);
        descriptors[0] = packageOption;
        Option extrasOption = new Option();
        extrasOption.value = 10;
        extrasOption.label = ResourceUtil.getString(StringResources.set_ringtone_notification) + StoragePaths.separator + ResourceUtil.getString(StringResources.parameter);
        descriptors[1] = extrasOption;
    }


    public NotifyValue() {
        super(30);
    }

    @Override
    public String getName() {
        // A null packageName prints as "null", and the extras are appended after a comma only when
        // present.
        return packageName + (extras == null ? "" : ("," + extras.getName()));
    }

    @Override
    public WfData getChild(int index) {
        if (index == 0)
            return new Text(packageName);
        else if (index == 1)
            return extras;
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        packageName = (String) bundle.get("wf_data_notify_pkg", null);
        BinaryBundle bb = (BinaryBundle) bundle.get("wf_data_notify_extra", null);
        if (bb != null) {
            // The stored extras bundle is rebuilt by createFromData and cast to MapValue.
            extras = (MapValue) WfData.createFromData(bb);
        }
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                // If either side is "all" it matches; otherwise the text must equal the package
                // name exactly, with case counting.
                return packageName.equals("all") || "all".equals(((Text) data).text) || packageName.equals(((Text) data).text);
            } else if (data.type == 5) {
                if (!packageName.equals("all")) {
                    // An AppItem's package is compared ignoring case, unlike the Text and
                    // same-type paths.
                    if (!((AppItem) data).pkg.equals("all") && !packageName.equalsIgnoreCase(((AppItem) data).pkg))
                        return false;
                }

                return true;
            }
            return false;
        }

        if (!packageName.equals("all") && !packageName.equals(((NotifyValue) data).packageName) && !("all").equals(((NotifyValue) data).packageName))
            return false;

        return true;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putString("wf_data_notify_pkg", packageName);
        // Extras are nested as their own bundle and omitted when null, so loadFrom then leaves
        // extras as they were.
        if (extras != null) {
            BinaryBundle bb = new BinaryBundle();
            extras.storeTo(bb);
            bundle.putObject("wf_data_notify_extra", bb);
        }
    }
}
