/*
 * Saves shared content into a folder the user chooses. onReady reduces the incoming intent (SEND,
 * SEND_MULTIPLE or a plain data URI) to a list of URIs or a single text string, then shows
 * PathPickerDialog2. Once a folder is chosen, the listener turns each input into a
 * TextContentItem, a FileItem2 when a readable path outside /data/ is found, or a ContentItem
 * backed by an open stream held in a map. It then starts a CopyTask that receives that map. The
 * activity finishes when the dialog is dismissed without a choice, when a copy ends, or when an
 * input is rejected.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.FvProvider;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.dialogs.PathPickerDialog2;
import app.item.ContentItem;
import app.item.FileItem2;
import app.item.TextContentItem;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.task.CopyTask;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FooSaveActivity extends FloatingPermissionActivity {
    /**
     * The canonical path resolves ".." and symlinks before the prefix test, so "/sdcard/../data/x"
     * is caught. An IOException counts as under /data, so that file is rejected.
     */
    private static boolean isUnderDataDir(String path) {
        try {
            return new File(path).getCanonicalPath().startsWith("/data/");
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Every value in the map must be an InputStream. A close failure is ignored so that the
     * remaining streams are still closed.
     */
    private static void closeStreams(HashMap map) {
        for (Object stream : map.values()) {
            try {
                ((InputStream) stream).close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    void onReady() {
        Context openContext;
        TaskContext taskContext;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = null;
        ArrayList arrayList = null;
        String stringExtra = null;
        try {
            // A SEND with a stream extra becomes a one-URI list. Without one, the TEXT extra is
            // used instead, and empty text is set to null so it counts as no input.
            if ("android.intent.action.SEND".equals(action) && type != null) {
                uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                if (uri == null) {
                    stringExtra = intent.getStringExtra("android.intent.extra.TEXT");
                    if (AndroidUtils.isEmpty(stringExtra)) {
                        stringExtra = null;
                    }
                } else {
                    arrayList = new ArrayList();
                    arrayList.add(uri);
                }
            } else if ("android.intent.action.SEND_MULTIPLE".equals(action) && type != null) {
                ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (parcelableArrayListExtra != null && parcelableArrayListExtra.size() > 0) {
                    Iterator it = parcelableArrayListExtra.iterator();
                    while (it.hasNext()) {
                        uri = (Uri) it.next();
                        if ("file".equalsIgnoreCase(uri.getScheme()) || "content".equalsIgnoreCase(uri.getScheme())) {
                            if (arrayList == null) {
                                arrayList = new ArrayList();
                            }
                            arrayList.add(uri);
                        }
                    }
                }
            } else {
                // Any other action uses the intent data. With null data both inputs stay null, so
                // the check below also shows the unsupported-path toast.
                uri = intent.getData();
                if (uri == null) {
                    finish();
                } else {
                    arrayList = new ArrayList();
                    arrayList.add(uri);
                }
            }
        } catch (Exception e) {
            // An exception while reading extras drops any text, but URIs collected before it are
            // kept.
            stringExtra = null;
        }
        ArrayList arrayList2 = arrayList;
        // The task context comes from the floating main UI. In file-manager or standalone mode,
        // the dialog uses this activity and the copy runs without a TaskContext. Otherwise a null
        // context means the floating service is not running, and the share is refused.
        taskContext = FloatWindowManager.getUICreatorOf(GalnoNoMainUI.getInstance());
        openContext = FooApp.context;
        if (FooApp.isFvFile || FooApp.isStandaloneApp) {
            openContext = this;
            taskContext = null;
        }
        if (!FooApp.isFvFile && !FooApp.isStandaloneApp && taskContext == null) {
            Toast.makeText(this, "Please start galnoNo serivce first", Toast.LENGTH_LONG).show();
            finish();
        } else if (arrayList2 == null && stringExtra == null) {
            Toast.makeText(this, R.string.unsupport_path, Toast.LENGTH_LONG).show();
            finish();
        } else {
            final PathPickerDialog2 pathPickerDialog = new PathPickerDialog2(openContext, taskContext);
            final ArrayList<Uri> uris = arrayList2;
            final String text = stringExtra;
            final TaskContext copyTaskContext = taskContext;
            PathPickerDialog2.OnPathChosenListener listener = new PathPickerDialog2.OnPathChosenListener() {
                @Override
                public void onPathChosen(String path) {
                    // The dismiss listener is removed before dismiss() so that choosing a folder
                    // does not finish the activity. The activity must live until the copy reports
                    // that it has ended.
                    pathPickerDialog.setDismissListener(null);
                    pathPickerDialog.dismiss();
                    // Outside isFvFile mode the task is moved to the back, which hides the
                    // activity while it waits for the copy.
                    if (!FooApp.isFvFile) {
                        FooSaveActivity.this.moveTaskToBack(true);
                    }
                    try {
                        HashMap hashMap = new HashMap();
                        ArrayList arrayList = new ArrayList();
                        boolean startWhenReady;
                        if (text != null) {
                            // Text becomes a single .txt item whose name includes the current time
                            // in milliseconds, so repeated saves get different names.
                            arrayList.add(new TextContentItem(text, "galnoNoSaveText_" + System.currentTimeMillis() + ".txt"));
                            startWhenReady = true;
                        } else {
                            // startWhenReady stays true for text and file URIs. It turns false
                            // once any content URI is handled, whether that URI resolved to a file
                            // or to a stream.
                            startWhenReady = true;
                            for (Uri uri : uris) {
                                if (uri.getScheme().equalsIgnoreCase("file")) {
                                    // The URI is decoded before the scheme is cut off, so the path
                                    // matches the name on disk. A file under /data rejects the
                                    // whole share and closes the streams already opened.
                                    String decode = Uri.decode(uri.toString());
                                    String localPath = decode.substring("file://".length());
                                    if (isUnderDataDir(localPath)) {
                                        ToastUtils.show(R.string.unsupport_path, Toast.LENGTH_LONG);
                                        closeStreams(hashMap);
                                        FooSaveActivity.this.finish();
                                        return;
                                    }
                                    arrayList.add(FileItem2.create(localPath));
                                } else {
                                    String filePath;
                                    // MediaStore URIs (host "media") are decoded before mapping,
                                    // the app's own provider URIs map back to their file, other
                                    // content URIs go through toLocalPath, and any other URI gets
                                    // no path.
                                    if ("media".equals(uri.getHost())) {
                                        filePath = PathUtils2.toLocalPath(Uri.decode(uri.toString()));
                                    } else if (uri.toString().startsWith(FvProvider.contentUriPrefix)) {
                                        filePath = AndroidUtils.getPathFromUri(uri);
                                    } else if (PathUtils2.isContentUri(uri.toString())) {
                                        filePath = PathUtils2.toLocalPath(uri.toString());
                                    } else {
                                        filePath = null;
                                    }
                                    if (!AndroidUtils.isEmpty(filePath) && !isUnderDataDir(filePath)) {
                                        arrayList.add(FileItem2.create(filePath));
                                    } else {
                                        // Without a readable file path the content is copied from its stream
                                        try {
                                            // The stream is opened here and left open for the
                                            // CopyTask, keyed by its ContentItem. If opening
                                            // fails, the whole share is abandoned.
                                            InputStream openInputStream = FooApp.context.getContentResolver().openInputStream(uri);
                                            ContentItem contentItem = ContentItem.fromUri(uri);
                                            hashMap.put(contentItem, openInputStream);
                                            arrayList.add(contentItem);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastUtils.show(R.string.unsupport_path, Toast.LENGTH_LONG);
                                            closeStreams(hashMap);
                                            FooSaveActivity.this.finish();
                                            return;
                                        }
                                    }
                                    startWhenReady = false;
                                }
                            }
                        }
                        CopyTask copyTask = new CopyTask(arrayList, FileItem2.create(path), copyTaskContext);
                        if (FooApp.isFvFile) {
                            copyTask.setContext(FooSaveActivity.this);
                        }
                        // The stream map is handed over only when at least one item is read from a
                        // stream.
                        if (hashMap.size() > 0) {
                            copyTask.setStreamMap(hashMap);
                        }
                        copyTask.setStartWhenReady(startWhenReady);
                        copyTask.addTaskStatusChangeListener(new TaskStatusListener() {
                            @Override
                            public void onTaskStatusChanged(BaseTask baseTask, int oldStatus, int newStatus) {
                                // This listener treats status 4 as the end of the task. It reports
                                // success or failure, then finishes the activity.
                                if (newStatus == 4) {
                                    if (baseTask.isSucceed()) {
                                        ToastUtils.show(R.string.task_success, Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                                    }
                                    FooSaveActivity.this.finish();
                                }
                            }
                        });
                        copyTask.start();
                        return;
                    } catch (Exception e) {
                        ToastUtils.show("2131625280: " + e.toString(), Toast.LENGTH_LONG);
                        e.printStackTrace();
                        FooSaveActivity.this.finish();
                    }
                }
            };
            pathPickerDialog.setListener(listener);
            pathPickerDialog.show();
            // Installed after show(). Closing the dialog in any way other than choosing a folder
            // finishes the activity.
            pathPickerDialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    FooSaveActivity.this.finish();
                }
            });
        }
    }
}
