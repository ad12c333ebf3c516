/*
 * Plugin base that hands toolbar actions and plugin events to a subclass-supplied FileBrowserView,
 * and ignores focus and memory callbacks.
 */
package app.file.ui;

import app.util2.TypedMap;
import app.view.PageView;
import com.galnono.android.plugin.PluginBase;

public abstract class FilePluginBase extends PluginBase {

    @Override
    public void onFocusChanged(boolean hasFocus) {
        
    }

    @Override
    public PageView getActionHandler() {
        // Returns the view's toolbar widget, or null while no content view exists.
        if (getContentView() != null) {
            return getContentView().getFileWidget();
        }
        return null;
    }

    /**
     * 子类提供文件浏览视图，事件和操作处理都转交给它。
     * @return 文件浏览视图，可能为 null
     */
    public abstract FileBrowserView getContentView();

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory() {

    }

    @Override
    public void onEvent(int event, TypedMap param) {
        // The superclass handles the event first. The view receives it only if one exists.
        super.onEvent(event, param);
        FileBrowserView contentView = getContentView();
        if (contentView != null) {
            contentView.dispatchEvent(event, param);
        }
    }
}
