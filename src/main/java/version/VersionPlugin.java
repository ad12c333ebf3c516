package version;

import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.plugin.PluginBase;

import app.util2.TypedMap;
import app.view.ExitListener;

/**
 * "showversion": opening it shows the version window; it has no view of its own.
 */
public class VersionPlugin extends PluginBase {
    private ExitListener exitListener;

    @Override
    public int openWithArgs(TypedMap typedMap) {
        FVMainUIService.getInstance().showVersion();
        return 0;
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public ExitListener getExitListener() {
        return exitListener;
    }
}
