/*
 * Shows the GIF settings dialog for one file and, on confirm, starts a GIF creation task for it.
 * The dialog is always built on the application context held by FooApp. An invalid region leaves
 * the dialog open with an error toast. Only valid settings are saved before a VideoGifCreateTask
 * is started.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.GifConfigLayout;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.task.VideoGifCreateTask;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import java.io.File;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GifConfigDialog {
    private StandardDialog dialog = null;
    private Context context = null;
    private GifConfigLayout configLayout;
    private String filePath = null;

    public GifConfigDialog(String filePath, TaskContext callback) {
        // buildDialog runs before filePath is assigned, which works because the path is read only
        // later, when the button is clicked.
        buildDialog(callback);
        this.filePath = filePath;
    }

    private void buildDialog(final TaskContext callback) {

        context = FooApp.context;
        configLayout = (GifConfigLayout) ThemeLayoutInflater.from(context).inflate(R.layout.gif_config_dialog, null);
        configLayout.initViews();

        dialog = new StandardDialog(context, ResourceUtil.getString(StringIds.image_gif), configLayout, callback);

        dialog.setPositiveButton(ResourceUtil.getString(StringIds.new_gif), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error toast is shown and the dialog stays open, so the user can correct the
                // region.
                if (!configLayout.isValid()) {
                    ToastUtils.show(StringIds.region_error, Toast.LENGTH_LONG);
                    return;
                }
                dialog.dismiss();
                // Settings are written before the task is constructed and started.
                configLayout.saveSettings();
                VideoGifCreateTask task = new VideoGifCreateTask(new File(filePath), callback);
                task.start();
            }
        });
        dialog.setDefaultNegativeButton();
    }

    public void show() {
        dialog.show();
    }

}
