package com.galnono.android.modules.note;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;

import app.model.TaskContext;
import app.util2.FileUtils;
import app.util2.ToastUtils;
import callback.DismissListener2;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Records audio from the microphone into path while the recording dialog is up. Done keeps the
 * file and reports its length; cancel deletes it.
 */
class NoteSelectTask {
    interface NoteSelectCallback {
        void onNoteSelected(long duration);
    }

    private final Context context;
    private final String path;
    private final TaskContext taskContext;
    private NoteSelectCallback callback;
    private MediaRecorder recorder;
    private long startTime;

    NoteSelectTask(Context context, String path, TaskContext taskContext) {
        this.context = context;
        this.path = path;
        this.taskContext = taskContext;
    }

    void setCallback(NoteSelectCallback callback) {
        this.callback = callback;
    }

    void startLoad() {
        try {
            FileUtils.getOrCreateDirectory(new File(path).getParent());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            return;
        }
        final AudioRecordDialog dialog = new AudioRecordDialog(context, taskContext);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                long duration = System.currentTimeMillis() - startTime;
                boolean stopped = release();
                if (dialog.isConfirmed() && stopped) {
                    if (callback != null) {
                        callback.onNoteSelected(duration);
                    }
                } else {
                    FileUtils.deletePathRecursive(path);
                }
            }
        });
        dialog.show();
    }

    /** Stops the recorder; false when nothing usable was recorded. */
    private boolean release() {
        boolean ok = false;
        if (recorder != null) {
            try {
                recorder.stop();
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        return ok;
    }
}
