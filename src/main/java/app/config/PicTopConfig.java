/*
 * Keeps one lazily created instance whose ConfigList overrides store its list at data/picTopConfig
 * under the app directory and give defaults built from five fixed camera, screenshot, picture and
 * download paths.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.PathUtils2;

public class PicTopConfig extends ConfigList {
    private static PicTopConfig instance = null;

    private static String[] defaultPaths = {"/sdcard/DCIM/Camera",
            "/sdcard/DCIM/Screenshots",
            "/sdcard/Pictures/Screenshots",
            "/sdcard/Pictures",
            "/sdcard/Download"
    };

    private PicTopConfig() {
    }

    public static PicTopConfig getInstance() {
        if (instance == null) {
            instance = new PicTopConfig();
        }

        return instance;
    }

    @Override
    protected String getFilePath() {
        return PathUtils2.getAppDir() + "/data/picTopConfig";
    }

    @Override
    protected List getDefaultItems() {
        List ret = new ArrayList<>();
        for (String defaultPath : defaultPaths) {
            // Each path is resolved by PathUtils2.toRealPath before wrapping in a FileItem2, so
            // the five defaults keep the order of defaultPaths.
            ret.add(FileItem2.create(PathUtils2.toRealPath(defaultPath)));
        }
        return ret;
    }
}
