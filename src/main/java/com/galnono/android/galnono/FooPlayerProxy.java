/*
 * Turns an incoming view intent into a plugin launch. The data string is first reduced to a local
 * path or URL: file URIs lose their scheme, URIs from the app's own provider map back to their
 * file, and other content URIs are resolved or else copied to a temporary file. A plugin key is
 * then chosen from the MIME type and the path, and it is sent with the URL in a TypedMap to either
 * the main UI or the main service. onReady runs this open, but first handles the quick settings
 * tile action and missing permissions, or it hands the intent to a dedicated activity. It finishes
 * after each of these except the permission request.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.FvProvider;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.item.ZipEntry2;

import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class FooPlayerProxy extends FloatingPermissionActivity {
    /**
     * Passes startByActivity as false, so the target depends only on FooApp.runInActivity and on
     * whether the plugin can float.
     */
    public static void openIntent(Intent intent) {
        openIntentWithTarget(intent, false);
    }

    /**
     * Nothing is returned. Each failure shows a toast and returns, and any Throwable raised inside
     * is written to the file log and reported as a task failure.
     */
    public static void openIntentWithTarget(Intent intent, boolean startByActivity) {
        TypedMap typedMap;
        String pluginKey;
        String url;
        String realName;
        try {
            typedMap = new TypedMap();
            String type = intent.getType();
            // mimeType starts as the type declared on the intent. It is guessed from the file name
            // below only when that declared type is null.
            String mimeType = type;
            String path = intent.getDataString();
            // HTTP URLs stay encoded, but other data strings are percent-decoded so that names
            // with spaces or non-ASCII characters match the file on disk.
            if (!PathUtils2.isHttpUrl(path)) {
                path = Uri.decode(path);
            }
            if (path == null) {
                ToastUtils.show(R.string.url_invalid, Toast.LENGTH_LONG);
                return;
            }
            realName = null;
            if (path.startsWith("file://") || path.startsWith("file://".toUpperCase())) {
                path = path.substring(7);
            } else if (path.startsWith(FvProvider.contentUriPrefix)) {
                String fileByUri = AndroidUtils.getPathFromUri(intent.getData());
                if (fileByUri == null) {
                    ToastUtils.show(R.string.unsupport_path, Toast.LENGTH_LONG);
                    return;
                }
                path = fileByUri;
            } else if (path.startsWith("content://")) {
                String resolvedPath = PathUtils2.toLocalPath(path);
                if (AndroidUtils.isEmpty(resolvedPath)) {
                    // No file path behind the content uri: copy its stream to a temporary file
                    try {
                        InputStream in = FooApp.context.getContentResolver().openInputStream(intent.getData());
                        try {
                            // realName prefers the name taken from the raw data string and falls
                            // back to the name of the decoded path. Both lookups swallow their
                            // exceptions, so realName can stay null.
                            realName = PathUtils2.getName(intent.getDataString());
                            if (realName == null) {
                                try {
                                    realName = PathUtils2.getName(path);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                        // The name replaces path here only so that its extension can be read. path
                        // is overwritten with resolvedPath further down.
                        if (realName != null) {
                            path = realName;
                        }
                        String extension = PathUtils2.getExtension(path);
                        // Every copied stream goes to one fixed file name in tmpDir, with the
                        // original extension kept so the MIME guess still works. For example,
                        // "clip.mp4" is copied to galnono_tmp_file.mp4.
                        String tmpPath = StoragePaths.tmpDir + "/galnono_tmp_file";
                        if (!AndroidUtils.isEmpty(extension)) {
                            tmpPath = tmpPath + "." + extension;
                        }
                        if (!new File(StoragePaths.tmpDir).exists()) {
                            new File(StoragePaths.tmpDir).mkdirs();
                        }
                        // If the write fails, resolvedPath stays empty and the check below rejects
                        // the path.
                        if (AndroidUtils.writeStreamToFile(in, tmpPath, -1)) {
                            resolvedPath = tmpPath;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(R.string.unsupport_path, Toast.LENGTH_LONG);
                        return;
                    }
                }
                path = resolvedPath;
                if (AndroidUtils.isEmpty(path)) {
                    ToastUtils.show(R.string.unsupport_path, Toast.LENGTH_LONG);
                    return;
                }
            }
            // Only a missing declared type is guessed from the name. If the guess is also null and
            // the path is not .fvt, control reaches the unsupported-format toast at the end.
            if (type == null) {
                mimeType = FileTypes.getMimeType(PathUtils2.getName(path));
            }
            // The .fvt test comes before any use of mimeType, so a .fvt path goes to Workflow even
            // when no MIME type is known.
            boolean ext_fvt = path.endsWith(".fvt");
            // The order of the branches decides the plugin. Audio and video types win over the
            // http test, so only http paths with other MIME types open in the web plugin. Archives
            // are checked before PDF and text.
            if (mimeType != null || ext_fvt) {
                if (ext_fvt) {
                    url = path;
                    pluginKey = "Workflow";
                } else if (mimeType.startsWith("audio/")) {
                    url = path;
                    pluginKey = "fvmusicplayer";
                } else if (mimeType.startsWith("video/")) {
                    url = path;
                    pluginKey = "fvvideoplayer";
                } else if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
                    url = path;
                    pluginKey = "web";
                } else if (mimeType.startsWith("image/")) {
                    url = path;
                    pluginKey = "pictureviewer";
                } else if (FileTypes.isArchiveFile(path)) {
                    // Archives are passed on as a zip URI built by ZipEntry2 rather than as the
                    // plain path.
                    String zipPath = ZipEntry2.toZipUri(path);
                    url = zipPath;
                    pluginKey = "zipfile";
                } else if ((mimeType.equalsIgnoreCase("application/pdf") || mimeType.equalsIgnoreCase("text/pdf") || path.endsWith(".pdf") || path.endsWith(".PDF")) && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    url = path;
                    pluginKey = "pdfviewer";
                } else if (FileTypes.isTextFile(path) || mimeType.startsWith("text/")) {
                    url = path;
                    pluginKey = "txtviewer";
                } else if ("resource/folder".equals(mimeType)) {
                    url = path;
                    // A path that names a plugin itself is used as the plugin key
                    if (PathUtils2.isPluginUrl(path)) {
                        pluginKey = path;
                    } else {
                        pluginKey = "file";
                    }
                } else {
                    ToastUtils.show(R.string.unsupported_format, Toast.LENGTH_LONG);
                    return;
                }
                // always_onshow is set to true for every plugin.
                typedMap.put("pluginKey", pluginKey);
                typedMap.put("url", url);
                typedMap.put("always_onshow", true);
                // remote_origin_path is forwarded only to the text viewer, and only when it is not
                // empty.
                if ("txtviewer".equals(pluginKey)) {
                    try {
                        String remoteOriginPath = intent.getStringExtra("remote_origin_path");
                        if (!AndroidUtils.isEmpty(remoteOriginPath)) {
                            typedMap.put("remote_origin_path", remoteOriginPath);
                        }
                    } catch (Exception e) {
                    }
                }
                String parentPath = null;
                try {
                    parentPath = intent.getStringExtra("parent_path");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (parentPath != null) {
                    typedMap.put("parent_path", parentPath);
                }
                if (pluginKey == "Workflow") {
                    typedMap.put("always_onshow", true);
                }
                // real_name is set only when a content stream was copied and its name was found.
                // It tells the receiver the original name behind the temporary copy.
                if (!AndroidUtils.isEmpty(realName)) {
                    typedMap.put("real_name", realName);
                }
                // There are three targets. With startByActivity set, the main UI receives the map
                // and the startByActivity flag is added. In activity mode, or for a floatable
                // plugin, the main UI receives it without that flag. Otherwise the service
                // switches to main with the flag. If the chosen instance is null, the request is
                // dropped without a toast.
                if (startByActivity) {
                    GalnoNoMainUI mainUI = GalnoNoMainUI.getInstance();
                    if (mainUI != null) {
                        mainUI.prepareShow(typedMap, false);
                        // The flag is added after prepareShow, so only handleShowArgs sees it.
                        typedMap.put("startByActivity", true);
                        mainUI.handleShowArgs(typedMap);
                    }
                } else if (FooApp.runInActivity || ContainerPagerManager.isFloatablePlugin(pluginKey)) {
                    GalnoNoMainUI mainUI = GalnoNoMainUI.getInstance();
                    if (mainUI != null) {
                        mainUI.prepareShow(typedMap, false);
                        mainUI.handleShowArgs(typedMap);
                    }
                } else {
                    FVMainUIService fvMainUIService = FVMainUIService.getInstance();
                    if (fvMainUIService != null) {
                        typedMap.put("startByActivity", true);
                        fvMainUIService.switchToMain(false, true, typedMap);
                        return;
                    }
                    return;
                }
                return;
            }
            // Reached only when no MIME type is known and the path is not .fvt.
            ToastUtils.show(R.string.unsupported_format, Toast.LENGTH_LONG);
        } catch (Throwable th) {
            th.printStackTrace();
            FileLogger.logException(th);
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            return;
        }
    }

    @Override
    void onReady() {
        String action = getIntent().getAction();
        // The system sends this action when the user long-presses the app's quick settings tile.
        // The service's settings view is opened instead of any file.
        if ("android.service.quicksettings.action.QS_TILE_PREFERENCES".equals(action)) {
            FVMainUIService fvMainUIService = FVMainUIService.getInstance();
            if (fvMainUIService != null) {
                fvMainUIService.getMainView().showSettings();
                fvMainUIService.switchToMain(false, true, null);
            }
            finish();
            return;
        }
        // With permissions missing, the method returns without finish(). Whatever the result, the
        // callback reopens this intent on the main handler, and it adds a toast when some
        // permissions are still denied. That reopen skips the isFvFile and isFvVideoPlayer
        // forwarding below.
        if (!PermissionManager.getInstance().isAllGranted()) {
            PermissionManager.getInstance().requestPermissions(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                @Override
                public void onResult(HashMap map) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FooPlayerProxy.openIntent(FooPlayerProxy.this.getIntent());
                        }
                    });
                    if (!PermissionManager.getInstance().isAllGranted()) {
                        ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                    }
                }
            }, this, FooApp.uiCreator, null);
            return;
        }
        // In these two modes the same intent is redirected to the dedicated activity. start_from
        // marks the proxy as the source, and NEW_TASK plus CLEAR_TOP are needed because the start
        // uses the application context.
        if (FooApp.isFvFile) {
            try {
                Intent intent = getIntent();
                intent.setClass(FooApp.context, FVFileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_from", "player_proxy");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            }
        } else if (FooApp.isFvVideoPlayer) {
            try {
                Intent playerIntent = getIntent();
                playerIntent.setClass(FooApp.context, FVVideoPlayerActivity.class);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                playerIntent.putExtra("start_from", "player_proxy");
                startActivity(playerIntent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            }
        } else {
            openIntent(getIntent());
        }
        // The proxy always finishes here, whether the intent was forwarded, opened in place or
        // failed.
        finish();
    }
}
