/*
 * Answers pick, get-content and ringtone-picker intents by showing a chooser and returning the
 * chosen files as the activity result. onReady reads the intent's action, type and extras, sends
 * exact image, audio and video types to gallery-style pages, and sends every other request to a
 * path chooser. In single-select mode the path chooser records the choice in pickedFile, and
 * PickerDismissListener acts on it later, copying non-local files first. Confirm buttons and that
 * listener all end in setResultAndFinish, which turns paths into file, content or stream URIs,
 * fills resultIntent, grants read access when needed and finishes.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.dialogs.MediaViewPage;
import app.dialogs.PathPickerDialog;
import app.dialogs.PictureViewPage;
import app.httpserver.FileStreamServer;
import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FVFilePickerActivity extends FloatingPermissionActivity {
    /**
     * Set by the path chooser's accept callback and read on dismiss by PickerDismissListener; null
     * there means nothing is returned and the activity just finishes.
     */
    private FileItem2 pickedFile = null;
    private String action;
    private boolean ringtoneMode = false;

    private String callingPackage = null;


    private boolean remoteRequest = false;
    private boolean allowMultiple = false;

    /**
     * Shared result carrier: in ringtone mode the accept callback fills its data and extras before
     * setResultAndFinish sends it unchanged.
     */
    final Intent resultIntent = new Intent();

    /**
     * These static helpers let PickerDismissListener and DownloadCompleteRunnable in the same
     * package reach private state and the private result method.
     */
    static boolean isRemoteRequest(FVFilePickerActivity activity) {
        return activity.remoteRequest;
    }

    static FileItem2 getPickedFile(FVFilePickerActivity activity) {
        return activity.pickedFile;
    }

    static void returnPicked(FVFilePickerActivity activity, List<FileItem2> items) {
        activity.setResultAndFinish(items);
    }

    /**
     * Path chooser for non-media and ringtone requests; a single choice is returned by the dismiss
     * listener, and multiple choices by the confirm button.
     */
    private void showFileChooser() {
        final PathPickerDialog dialog = new PathPickerDialog(FooApp.useActivityContext ? this : FooApp.context, FooApp.uiCreator);
        dialog.setMenuVisible(false);
        dialog.setSelectMode(!allowMultiple);
        dialog.setTitle(ResourceUtil.getString(R.string.pick_and_return_file_title));
        dialog.setSelectListener(new PathPickerDialog.PathSelectValidator() {
            @Override
            public boolean accept(FileItem2 item) {
                pickedFile = item;
                // Ringtone mode accepts only audio or .cdf/.dcf files for which a media URI
                // resolves; the ringtone type defaults to 0 when the extra is absent.
                if (ringtoneMode) {
                    if (FileTypes.isAudio(FileTypes.getTypeCode(item.getIdentifier())) || isDrmFile(item.getIdentifier())) {
                        int ringtoneType = getIntent().getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0);
                        Uri uri = PathUtils2.getMediaUri(getContentResolver(), item.getIdentifier(), ringtoneType);
                        if(uri != null) {
                            resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
                            resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                            resultIntent.setData(uri);
                            return true;
                        }
                    }
                    // Reached for any other file type or a null media URI; returning false rejects
                    // the choice.
                    ToastUtils.show(R.string.unsupported_format, Toast.LENGTH_LONG);
                    return false;
                }
                return true;
            }
        });
      
        // Only multi-select gets a confirm button; a null or empty selection leaves the dialog
        // open.
        if (allowMultiple) {
            dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<FileItem2> items = dialog.getItems(true);
                    if (items != null && items.size() > 0) {
                        setResultAndFinish(items);
                        // Cleared so that PickerDismissListener, if run by the dismiss, sees null
                        // and only finishes instead of returning the items a second time.
                        pickedFile = null;
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.setDismissListener(new PickerDismissListener(this));

        dialog.show();
    }


    /**
     * Image gallery picker: confirm returns the selection, and any dismiss just finishes the
     * activity.
     */
    private void showImagePicker() {
        final PictureViewPage dialog = new PictureViewPage(FooApp.useActivityContext ? this : FooApp.context, FooApp.uiCreator);
        dialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> items = dialog.getItemList(true);
                if (items != null && items.size() > 0) {
                    setResultAndFinish(items);
                    dialog.dismiss();
                }
            }
        });
        dialog.setSelectMode(!allowMultiple);
        dialog.setDismissListener(new DismissListener2() {

            @Override
            public void onDismiss() {
                finish();;
            }
        });
        dialog.show();
    }

    /**
     * Media gallery picker showing videos when videoOnly is true and music otherwise, with the
     * same confirm and dismiss handling as the image picker.
     */
    private void showMediaPicker(boolean videoOnly) {
        final MediaViewPage dialog = new MediaViewPage(FooApp.useActivityContext ? this : FooApp.context, FooApp.uiCreator, videoOnly);
        dialog.setTitle(videoOnly ? ResourceUtil.getString(R.string.choose_video) : ResourceUtil.getString(R.string.choose_music));
        dialog.setSelectMode(!allowMultiple);
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileItem2> items = dialog.getItemList(true);
                if (items != null && items.size() > 0) {
                    setResultAndFinish(items);
                    dialog.dismiss();
                }
            }
        });
        dialog.setDismissListener(new DismissListener2() {

            @Override
            public void onDismiss() {
                finish();;
            }
        });
        dialog.show();
    }

    private void setResultAndFinish(List<FileItem2> items) {
        // Ringtone mode skips URI building because accept already put the URI and extras into
        // resultIntent.
        if (!ringtoneMode) {
            List<Uri> uris = new ArrayList<Uri>();
            // any item that needs it decides whether read permission is granted
            boolean needGrantUri = false;
            for (int i = 0; i < items.size(); i++) {
                String p = items.get(i).getIdentifier();
                // A local path first becomes a file URI; on KitKat and later for GET_CONTENT, a
                // URI from createContentUri is preferred, and the toContentUri result is the
                // fallback, which then needs a grant.
                if (PathUtils2.isLocalPath( p)) {
                    Uri u = Uri.fromFile(new File(p));
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT && Intent.ACTION_GET_CONTENT.equals(action)) {
                        u = AndroidUtils.toContentUri(u, null);
                        Uri newUri = AndroidUtils.createContentUri(p, FileTypes.getMimeType(p));
                        if (newUri != null) {
                            u = newUri;
                        } else {
                            needGrantUri = true;
                        }
                    } else {
                        needGrantUri = true;
                    }
                    // Uri.fromFile never yields null here, so only a failed content conversion
                    // drops an item.
                    if (u == null) {
                        continue;
                    }
                    uris.add(u);
                } else {
                    // Non-local paths are served through a FileStreamServer URL built with the
                    // main UI service's counter.
                    uris.add(Uri.parse(FileStreamServer.buildUrl(p, FVMainUIService.getInstance().getCounter(), true)));
                }
            }

            // With no usable URI the activity finishes without setResult, so the caller gets the
            // default cancelled result.
            if (uris.isEmpty()) {
                finish();
                return;
            }

            // For example, three URIs become one ClipData labelled "files" with three items, the
            // first passed to the constructor; single mode sends only the first URI as data.
            if (allowMultiple ) {
                ClipData data = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(uris.get(0)));
                for (int i = 1; i < uris.size(); i++) {
                    data.addItem(new ClipData.Item(uris.get(i)));
                }
                resultIntent.setClipData(data);
            } else {
                resultIntent.setData(uris.get(0));
            }
             
            // Grants need a known caller, and getCallingPackage returns null unless the activity
            // was started for a result.
            if (callingPackage != null && needGrantUri) {
                for (int i = 0; i < uris.size(); i++) {
                    grantUriPermission(callingPackage, uris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Matches only all-lowercase or all-uppercase suffixes: "a.dcf" and "a.DCF" count, "a.Dcf"
     * does not, and null gives false.
     */
    protected boolean isDrmFile(String path) {
        if (path == null) {
            return false;
        }
        return path.endsWith(".cdf") || path.endsWith(".dcf") || path.endsWith(".DCF") || path.endsWith(".CDF");
    }

    @Override
    void onReady() {
        if (FooApp.useActivityContext) {
            if (FooApp.WebWidgetHelper == null) {

                FVMainUIService.startInProcess(this);


            }
        }

        pickedFile = null;
        action = getIntent().getAction();
        // getCallingPackage is read only on Android 5.1 and later, so callingPackage stays null
        // below that and no grants are made.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            callingPackage = getCallingPackage();
        }
        getIntent().getPackage();

        allowMultiple = getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Type checks are exact, so "image/png" or a missing type falls through to the path
        // chooser.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            String type = getIntent().getType();
            if (type != null) {
                if ("image/*".equals(type)) {
                    showImagePicker();
                    return;
                } else if ("audio/*".equals(type)) {
                    showMediaPicker(false);
                    return;
                } else if ("video/*".equals(type)) {
                    showMediaPicker(true);
                    return;
                }
            }
        }

        // Ringtone mode forces single selection, because ringtone results carry one URI in
        // resultIntent's data.
        ringtoneMode =  RingtoneManager.ACTION_RINGTONE_PICKER.equals(action);
        if (ringtoneMode) {
            allowMultiple = false;
        }
        // Read on dismiss by PickerDismissListener: when true, non-local choices are returned as
        // they are instead of being copied first.
        remoteRequest = getIntent().getBooleanExtra("enable_remote_request", false);
        
        showFileChooser();
    }

}
