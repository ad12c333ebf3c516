/*
 * Gives ConfigList its storage path under the app directory and a default list of FileItem2
 * entries. Instances come from one lazily created shared instance.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.PathUtils2;

public class BookTopConfig extends ConfigList {
    private static BookTopConfig instance;
    private static String[] defaultDirs = new String[]{"/sdcard/Download"};

    private BookTopConfig() {
    }

    public static BookTopConfig getInstance() {
        if (instance == null)
            instance = new BookTopConfig();
        return instance;
    }

    @Override
    protected String getFilePath() {
        return PathUtils2.getAppDir() + "/data/bookTopConfig";
    }

    @Override
    protected List getDefaultItems() {
        List defaultPathList = new ArrayList<>();
        for (int i = 0; i < defaultDirs.length; i++) {
            defaultPathList.add (FileItem2.create(PathUtils2.normalizePath(defaultDirs[i])));
        }
        return defaultPathList;
    }
}
