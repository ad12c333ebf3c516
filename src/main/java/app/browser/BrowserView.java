/*
 * Its parameter types do not follow the method names: setFileFilter takes a UiCreatorHolder, and
 * both operation-listener methods take a FileFilter. openFolder adds a boolean flag to what
 * navigateTo takes, and setParam accepts arbitrary key/value settings.
 */
package app.browser;

import app.item.ExtraItem;
import app.model.UiCreatorHolder;
import file.filter.FileFilter;

/**
 * Contract for a folder browsing view, navigated by path string or ExtraItem.
 */
public interface BrowserView {
    void close();

    ExtraItem getCurrentFolder();

    String getCurrentPath();

    boolean handleBack();

    void navigateTo(ExtraItem extraItem);

    void openFolder(ExtraItem extraItem, boolean flag);

    void openPath(String path);

    void refresh();

    void removeOperationListener(FileFilter fileFilter);

    void setFileFilter(UiCreatorHolder itemFilter);

    void setNavigationListener(PathActionListener pathActionListener);

    void setOperationListener(FileFilter fileFilter);

    void setParam(String key, Object value);
}
