/*
 * Describes a file by its path as workflow data of type 8 and exposes four derived children by
 * index: the full path, the file name, the size and whether it is a folder. The static fields
 * array lists those children in the same order, and each option's value matches the type code of
 * the object getChild returns at that index. Merging compares paths case-insensitively, and only
 * the path child can be written back through setChild.
 */
package workflow3;

import app.item.FileItem2;
import app.util2.BinaryBundle;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class FileCondition extends WfData {
    public String path;

    public int type2 = 0;

    public static Option[] fields = new Option[4];

    static {
        Option pathOption = new Option();
        pathOption.value = 1;
        pathOption.label = ResourceUtil.getString(StringResources.path);
        fields[0] = pathOption;
        Option nameOption = new Option();
        nameOption.value = 1;
        nameOption.label = ResourceUtil.getString(StringResources.name);
        fields[1] = nameOption;
        Option sizeOption = new Option();
        sizeOption.value = 2;
        sizeOption.label = ResourceUtil.getString(StringResources.size);
        fields[2] = sizeOption;
        Option folderOption = new Option();
        folderOption.value = 22;
        folderOption.label = ResourceUtil.getString(StringResources.file_is_folder);
        fields[3] = folderOption;
    }

    public FileCondition() {
        super(8);
    }

    public FileCondition(String path) {
        super(8);
        this.path = path;
    }

    @Override
    public String getName() {
        return PathUtils2.getName(path);
    }

    @Override
    public WfData getChild(int index) {
        try {
            if (index == 0) {
                return new Text(path);
            } else if (index == 1) {
                return new Text(PathUtils2.getName(path));
            } else if (index == 2) {
                // Size and folder state are read from the file at call time, and a folder reports
                // size 0. Any exception here makes getChild return null, as does an index outside
                // 0 to 3.
                FileItem2 fi = FileItem2.create(path);
                long size = fi.isDirectory2() ? 0 : fi.getSize();
                return new LongValue(size);
            } else if (index == 3) {
                FileItem2 fi = FileItem2.create(path);
                BoolItem bi = new BoolItem(fi.isDirectory2());
                bi.mode = 1;
                return bi;
            }
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        path = (String) bundle.get("wf_data_file_path", null);
        type2 = (int) bundle.get("wf_data_file_type", 0);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data)) {
            if (data instanceof Text) {
                // A Text matches when its text equals the path ignoring case, e.g. "/sdcard/A.txt"
                // against "/SDCARD/a.txt".
                return path.equalsIgnoreCase(((Text) data).text);
            }

            return false;
        }

        FileCondition fd = (FileCondition) data;
        return path.equalsIgnoreCase(fd.path);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putString("wf_data_file_path", path);
        bundle.putInt("wf_data_file_type", type2);
    }

    @Override
    public void setChild(int index, WfData data) {
        // Only index 0 is writable, and only from a Text; the name, size and folder children are
        // derived, and any other write is ignored.
        if (index == 0) {
            if (data instanceof Text) {
                path = ((Text) data).text;
            }
        }
    }
}
