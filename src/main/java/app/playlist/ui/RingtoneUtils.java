/*
 * Sets an audio file as the system ringtone, notification sound or alarm sound through MediaStore
 * and RingtoneManager. setRingtone first looks the file up among MediaStore audio rows; a found
 * row gets its flag for the chosen type set, and its content URI is used. When none is found, any
 * non-audio MediaStore row for that path is removed and a new audio row is inserted with the
 * matching flag. The resulting URI becomes the default for the type. showSetRingtoneDialog lets
 * the user pick one of the three types, requests a permission, and then runs setRingtone and
 * reports success or failure with a toast.
 */
package app.playlist.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.permission2.PermissionManager;
import app.talretro.StringIds;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public abstract class RingtoneUtils {
    static final String TAG = "v3.i";

    private static String findRingtoneUri(Context context, String filePath, int type) {
        String path = PathUtils2.normalizePath(filePath);
        // Maps the ringtone type to its MediaStore flag column; any type other than ringtone or
        // notification maps to the alarm column.
        String typeCol = type ==  RingtoneManager.TYPE_RINGTONE ? "is_ringtone": type ==  RingtoneManager.TYPE_NOTIFICATION ? "is_notification" : "is_alarm";
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String baseUri = uri.toString();
        Cursor cursor = null;

        try {
            // Matches on the normalized path so it compares against the same form that
            // insertRingtone stores in the _data column.
            cursor = context.getContentResolver().query(uri, new String[]{"_id", typeCol},
                    "_data=?", new String[]{path}, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }

                // drop a stale non-audio media entry for this file so it can be inserted as audio
                cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        new String[]{"_id"}, "_data=?", new String[]{ path }, null);
                // Both branches return null so the caller inserts a new audio row; removing a
                // leftover row for the same path first keeps the insert from meeting an existing
                // entry.
                if (cursor != null && cursor.getCount() != 0) {
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{path});
                    return null;
                } else {
                    return null;
                }
            } else {
                cursor.moveToFirst();
                int id = cursor.getInt(0);
                int oldType = cursor.getInt(1);
                // Builds the row's content URI by appending the id to the audio base URI, for
                // example id 42 gives the base URI plus "/42".
                Uri uriA = Uri.parse(baseUri + "/" + id);
                // Sets the flag only when it is not already set; a failed update is logged and the
                // found URI is still returned.
                if (oldType == 0) {
                    ContentValues values = new ContentValues();
                    values.put(typeCol, true);

                    try {
                        context.getContentResolver().update(uri, values, "_id=" + id, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return uriA.toString();
            }
        } catch(Exception e) {
        } finally {
            // Closes whichever cursor is open at the end, including the second cursor opened after
            // the first was closed at the not-found branch.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only when a query throws, since the catch is empty and the other paths return
        // earlier.
        return null;
    }

    private static Uri insertRingtone(Context context, String name, String filePath, int type, long size) {
        String newName = name;
        // Strips the last extension for the title: "song.mp3" becomes "song", "a.b.mp3" becomes
        // "a.b", and a name without a dot is kept whole.
        int idx = name.lastIndexOf(".");
        if(idx != -1) {
            newName = name.substring(0, idx);
        }
        String path = PathUtils2.normalizePath(filePath);
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", newName);
        values.put("_size", size);
        values.put("mime_type", "audio/*");
        // For the three standard types exactly one flag is true; is_music is set as well, so the
        // file also counts as music.
        values.put("is_ringtone", type ==  RingtoneManager.TYPE_RINGTONE);
        values.put("is_notification", type ==  RingtoneManager.TYPE_NOTIFICATION);
        values.put("is_alarm", type ==  RingtoneManager.TYPE_ALARM);
        values.put("is_music", true);
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        try {
            // Returns the new row's URI, or null when the insert throws.
            return context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static boolean setRingtone(Context context, String path, int type) {
        String uri = findRingtoneUri(context, path, type);
        Uri finalUri;
        if (uri == null) {
            File src = new File(path);
            // File.length returns 0 for a missing file, so such a row is inserted with size 0.
            finalUri = insertRingtone(context, PathUtils2.getName(path), path, type, src.length());
        } else {
            finalUri = Uri.parse(uri);
        }

        if (finalUri != null) {
            // Exceptions from this call are not caught here; they reach the caller, and
            // showSetRingtoneDialog catches them and reports failure.
            RingtoneManager.setActualDefaultRingtoneUri(context, type, finalUri);
            return true;
        }

        return false;
    }

    public static void showSetRingtoneDialog(Context context, String path, TaskContext taskContext) {
        ChoiceDialog dialog = new ChoiceDialog(context, taskContext);
        dialog.setTitle(ResourceUtil.getString(StringIds.set_as_ringtone));
        List<String> options = new ArrayList<>();
        options.add(ResourceUtil.getString(StringIds.set_ringtone_call));
        options.add(ResourceUtil.getString(StringIds.set_ringtone_notification));
        options.add(ResourceUtil.getString(StringIds.audio_type_alarm));
        // Row 0 is pre-chosen, and a click on any row dismisses the dialog and starts the
        // permission request for that choice.
        dialog.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();

                PermissionManager.getInstance().requestPermission(3,
                        ResourceUtil.getString(StringIds.set_as_ringtone), taskContext, new PermissionManager.ResultCallback2() {

                    @Override
                    public void onResult(boolean res) {
                        // A denied permission ends the flow silently, with no toast.
                        if (!res) {
                            return;
                        }
                        // Row 0 maps to ringtone, row 1 to notification and any other row to
                        // alarm, matching the order of the options added above.
                        int type = which == 0 ? RingtoneManager.TYPE_RINGTONE :
                                (which == 1 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);

                        // Posts the MediaStore and settings work to the main handler, where the
                        // result toasts are shown too.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean result = setRingtone(context, path, type);
                                    if (result) {
                                        ToastUtils.show(ResourceUtil.getString(StringIds.set_as_ringtone) + " " + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                                    } else {
                                        ToastUtils.show(ResourceUtil.getString(StringIds.set_as_ringtone) + " " + ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    ToastUtils.show(ResourceUtil.getString(StringIds.set_as_ringtone) + " " + ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setShowRadio(false);
        dialog.show();
    }
}
