/*
 * Supplies one shared ConfigList for video top locations, giving it a file under the app's data
 * directory and two default folder entries. getInstance creates the instance on its first call and
 * returns that same one afterwards.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.PathUtils2;

public class VideoTopConfig extends ConfigList {
    private static String[] DEFAULT_PATHS = new String[]{
            "/sdcard/DCIM/Camera", "/sdcard/Download"
    };
    private static VideoTopConfig instance = null;

    private VideoTopConfig() {
    }

    public static VideoTopConfig getInstance() {
        if (instance == null) {
            instance = new VideoTopConfig();
        }
        return instance;
    }

    @Override
    protected String getFilePath() {
        return PathUtils2.getAppDir() + "/data/videoTopConfig";
    }

    @Override
    protected List getDefaultItems() {
        List list = new ArrayList<>();
        for (String p : DEFAULT_PATHS) {
            // Each default path is normalized before it becomes an item.
            list.add(FileItem2.create(PathUtils2.normalizePath(p)));
        }
        return list;
    }
}
