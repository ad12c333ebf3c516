/*
 * Lets the user pick a clip range from a video and starts a GIF task for that range. A
 * VideoClipLayout body supplies the start and end times. The dismiss listener releases that layout
 * whenever the dialog closes. A settings icon in the title opens a single-choice FPS list that
 * writes the chosen value to app settings. A listener given through setStatusListener is attached
 * to each task the confirm button starts.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.videoclip.VideoClipLayout;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.task.VideoGifTask;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import callback.DismissListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoToGifDialog {
    private StandardDialog dialog;
    private TaskStatusListener statusListener;
    private VideoClipLayout clipView;

    public VideoToGifDialog(final String videoPath, final TaskContext callback) {
        dialog = new StandardDialog(FooApp.context, ResourceUtil.getString(StringIds.image_gif), callback);
        final VideoClipLayout clipLayout = (VideoClipLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.video_clip_layout, null);
        clipView = clipLayout;
        clipView.init(FooApp.context, videoPath);

        dialog.setBodyView(clipView);
        dialog.setDefaultNegativeButton();
        // Runs on every dismiss, including the one the confirm button triggers, so the clip layout
        // is released each time the dialog closes.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                clipLayout.release();
            }
        });
        dialog.setPositiveButton(ResourceUtil.getString(StringIds.new_gif), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the task is built; the start and end times are
                // read from clipLayout after that.
                dialog.dismiss();
                BaseTask task = new VideoGifTask(new File(videoPath), clipLayout.getStartTime(), clipLayout.getEndTime(), callback);
                // Only attached if setStatusListener was called before the click; setting it later
                // has no effect on a task already started.
                if (statusListener != null)
                    task.addTaskStatusChangeListener(statusListener);
                task.start();
            }
        });
        dialog.setTitleActionIcon(R.drawable.toolbar_setting, ResourceUtil.getString(StringIds.menu_setting), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> values = new ArrayList<>();
                int fps = AppSettings2.getInstance().getVideoToGifFps();
                values.add("1");
                values.add("3");
                values.add("5");
                values.add("7");
                values.add("10");
                values.add("15");
                values.add("20");
                values.add("30");
                final ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, callback);
                choiceDialog.setTitle("FPS");
                // The current FPS is matched as a string against the list. Example: 10 selects
                // index 4. A value not in the list gives indexOf -1.
                choiceDialog.setSingleChoiceItems(values, values.indexOf(fps + ""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The chosen label is parsed back to an int and stored under the
                        // video_to_gif_fps key, then the picker closes.
                        AppSettings2.getInstance().setIntPref("video_to_gif_fps", Integer.parseInt(values.get(arg1)));
                        choiceDialog.dismiss();
                    }
                });
                choiceDialog.show();
            }
        });
    }
    
    public void dismiss(){
        dialog.dismiss();
    }

    public void setCancelable(boolean b) {
        dialog.setCancelable(b);
    }

    public void setLooping(boolean looping) {
        // Looping controls whether the clip view's current-position line is visible.
        clipView.setCurrentLineVisible(looping);
    }

    public boolean isShowing(){
        return dialog.isShown();
    }
    
    public void setStatusListener(TaskStatusListener statusListener) {
        this.statusListener = statusListener;
    }
    
    public void show() {
        dialog.show();
    }
}
