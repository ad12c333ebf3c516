/*
 * Keeps one lazily created instance whose ConfigList overrides store its list at
 * data/musicTopConfig under the app directory and give defaults built from two fixed device paths.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.PathUtils2;

public class MusicTopConfig extends ConfigList {
    private static MusicTopConfig instance = null;

    private static String[] defaultPaths = {"/sdcard/Music", "/sdcard/Download"};

    private MusicTopConfig() {
    }

    public static MusicTopConfig getInstance() {
        if (instance == null) {
            instance = new MusicTopConfig();
        }

        return instance;
    }

    @Override
    protected String getFilePath() {
        return PathUtils2.getAppDir() + "/data/musicTopConfig";
    }

    @Override
    protected List getDefaultItems() {
        List ret = new ArrayList<>();
        for (String defaultPath : defaultPaths) {
            // Each path is resolved by PathUtils2.toRealPath before wrapping, and the list keeps
            // the order of defaultPaths.
            ret.add(FileItem2.create(PathUtils2.toRealPath(defaultPath)));
        }
        return ret;
    }
}
