package image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.album.AlbumItem;
import app.album.LocalAlbumFile;
import app.album.MediaAlbumFile;
import app.album.VideoAlbum;
import app.document.DocumentRWUtil;
import app.httpserver.FileStreamServer;
import app.item.FileItem;
import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.FileTypes;
import file.filter.FileFilter;
import mediascan.FolderRegistry;
import mediascan.MediaFolder;

public class ThumbnailImageDownloader extends BaseImageDownloader {

    public ThumbnailImageDownloader(Context context, final int maxImageWidthForMemoryCache,
                                    final int maxImageHeightForMemoryCache) {
        super(context, maxImageWidthForMemoryCache, maxImageHeightForMemoryCache);

    }

    private boolean isVideoUri(Uri uri) {
        // The MIME type comes from the content provider; a null type counts as not video.
        ContentResolver cR = context.getContentResolver();
        String type = cR.getType(uri);
        return type != null && type.startsWith("video/");
    }

    private byte[] toPngBytes(Bitmap icon) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored here and in the PNG calls below that
        // pass 0.
        icon.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    private InputStream albumThumbnailStream(AlbumItem album) {
        Bitmap thumbnail = album.loadThumbnail();
        if (thumbnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 0, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        }
        return null;
    }

    private InputStream localImageStream(String path, Object extra) {
        // Remote paths are skipped off Wi-Fi/Ethernet unless "alwaysShowRemoteThumbnail" is set.
        // The same gate recurs in videoThumbnailStream, getStreamFromFile and getStream.
        if (PathUtils2.isRemotePath(path) && !AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false) && !NetworkUtil.isWifiOrEthernetConnected())
            return null;
        // path still carries its file scheme here; crop strips it so the document check sees a
        // plain path.
        try {
            String localPath = Scheme.FILE.crop(path);
            if (!PathUtils2.isDocumentPath(localPath)) {
                // Calls the parent getStreamFromFile directly, not this class's, which would route image paths
                // back here.
                return super.getStreamFromFile(path, extra);
            }
            // For adb-allowed document paths the whole file is streamed rather than a thumbnail.
            if (GalnoNoAdbClient.isAdbFileAllowed(localPath)) {
                return FileItem.create2(localPath).openInputStream3(null);
            }
            // Other document paths use the document thumbnail, re-encoded as JPEG at quality 80; a
            // null thumbnail gives null.
            Bitmap thumbnail = DocumentRWUtil.getThumbnail(localPath);
            if (thumbnail != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream scanThumbnailStream(String id, FileFilter fileFilter) {
        // id is the URI with its scheme removed; an unknown folder or a folder with no thumbnail
        // gives null.
        MediaFolder folder = FolderRegistry.getInstance().getFolder(id);
        if (folder != null) {
            Bitmap thumbnail = folder.loadThumbnail(fileFilter);
            if (thumbnail != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 0, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        }
        return null;
    }

    private InputStream videoThumbnailStream(String path) {
        if (PathUtils2.isRemotePath(path) && !AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false) && !NetworkUtil.isWifiOrEthernetConnected())
            return null;
        try {
            if (PathUtils2.isDocumentPath(path)) {
                Bitmap thumbnail = DocumentRWUtil.getThumbnail(path);
                if (thumbnail != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    return new ByteArrayInputStream(bos.toByteArray());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for non-document paths, and for document paths whose thumbnail was null or
        // threw; MINI_KIND asks for a small frame thumbnail.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        }
        return null;
    }

    private boolean isVideoFile(String path) {
        String ext = PathUtils2.getExtension(PathUtils2.getName(path));
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        boolean isVideoType = mimetype != null && mimetype.startsWith("video/");
        // Either test is enough, so an extension unknown to MimeTypeMap can still be recognized by
        // FileTypes, and the reverse.
        boolean isVideoType2 = FileTypes.isVideoFile(path);

        return isVideoType || isVideoType2;
    }

    @Override
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        ContentResolver res = context.getContentResolver();
        Uri uri = Uri.parse(imageUri);
        // A video content URI ending in a numeric id gets its thumbnail from MediaStore, else
        // the disk cache by cache key; other video URIs are opened as a content stream.
        if (isVideoUri(uri)) {
            long videoId;
            try {
                // For a URI ending in /42 the id is 42; a non-numeric last segment opens the URI
                // directly.
                videoId = Long.valueOf(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                return res.openInputStream(uri);
            }

            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(res, videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            } else {
                LogUtil.logError("FooImageDownloader", "getStreamFromContent from diskcache");
                // The disk cache is keyed by the URI with its file scheme removed; when nothing is
                // cached, control falls through to opening the URI itself.
                String bitmapFilepath = PathUtils2.removeFileScheme(imageUri);
                File bitmapFile = ImageLoader.getInstance().getDiskCache().get(bitmapFilepath);
                if (bitmapFile != null) {
                    return new FileInputStream(bitmapFile);
                }
            }
        }
        // contact photo uri
        else if (imageUri.startsWith("content://com.android.contacts/")) {
            // getContactPhotoStream is the parent's contact photo loader.
            return getContactPhotoStream(uri);
        }
        return res.openInputStream(uri);
    }

    @Override
    protected InputStream getStreamFromFile(String imageUri, Object extra) {
        try {
            if (PathUtils2.isRemotePath(imageUri) && !AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false) && !NetworkUtil.isWifiOrEthernetConnected())
                return null;
            String path = Scheme.FILE.crop(imageUri);
            // The checks run in order, so a path classed as APK, audio or video never reaches the
            // image branch.
            if (isApkFile(imageUri)) {
                return apkIconStream(path, extra);
            } else if (isAudioFile(imageUri)) {
                return audioAlbumStream(path, extra);
            } else if (isVideoFile(imageUri)) {
                return videoThumbnailStream(path);
            } else if (FileTypes.isImageFile(imageUri)) {
                return localImageStream(imageUri, extra);
            } else {
                // Files of any other type get the parent's raw file stream.
                return super.getStreamFromFile(imageUri, extra);
            }
        } catch (Exception e) {
            // Any exception is logged and turned into null.
            LogUtil.logErrorThrowable("FooImageDownloader", "getStreamFromFile exception", e);
        }
        return null;
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith("app://")){
            return appIconStream(imageUri, extra);
        }
        else if (PathUtils2.isRemotePath(imageUri) && !AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false) && !NetworkUtil.isWifiOrEthernetConnected())
            return null;
        else if (PathUtils2.isHttpUrl(imageUri)) {
            // Only image-type http URLs are opened; any other http URL gives null without reaching
            // the parent.
            if (FileTypes.isImageFile(imageUri)) {
                try {
                    FileItem2 item = FileItem2.create(imageUri);
                    return item.openInputStream3(null);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        } else if (PathUtils2.isRemotePath(imageUri)) {
            // Remote image files are read directly; for other remote files the item's path is
            // used, and a path that is still remote becomes a URL on the local FileStreamServer at
            // FooApp.streamServerPort. That URL then falls through to the parent, which loads it
            // as a network URI.
            FileItem2 item = FileItem2.create(imageUri);
            if (FileTypes.isImageFile(imageUri)) {
                try {
                    return item.openInputStream3(null);
                } catch (Exception e) {
                    return null;
                }
            }
            String file = item.getPathOrDefault(null);
            if(file == null) return null;
            if (PathUtils2.isRemotePath(file)) {
                file = FileStreamServer.buildUrl(file, FooApp.streamServerPort, true);
            }
            imageUri = file;
        }

        if (imageUri.startsWith("album://local/buckets/")) {
            AlbumItem album = new LocalAlbumFile(imageUri);
            return albumThumbnailStream(album);

        } else if (imageUri.startsWith("album://audio/buckets/")) {
            AlbumItem album = new MediaAlbumFile(imageUri);
            return albumThumbnailStream(album);

        } else if (imageUri.startsWith("album://video/buckets/")) {
            AlbumItem album = new VideoAlbum(imageUri);
            return albumThumbnailStream(album);
        } else if (imageUri.startsWith("picscan://")) {
            return scanThumbnailStream(imageUri.substring(10), FileFilter.IMAGE_FILES);
        } else if (imageUri.startsWith("musicscan://")) {
            return scanThumbnailStream(imageUri.substring(12), FileFilter.IMAGE_FILES);
        } else if (imageUri.startsWith("videoscan://")) {
            return scanThumbnailStream(imageUri.substring(12), FileFilter.IMAGE_FILES);
        }

        // Any URI not matched above, including rewritten remote paths, goes to the parent's scheme
        // dispatch.
        return super.getStream(imageUri, extra);
    }

    protected InputStream apkIconStream(String path, Object extra){
        Bitmap icon = ApkIconLoader.getApkIcon(path);
        if (icon != null) {
            return new ByteArrayInputStream(toPngBytes(icon));
        }
        return null;
    }

    protected InputStream appIconStream(String path, Object extra){
        String pathStr = path.substring(6);
        String[] appInfo = pathStr.split(",");
        String pkg = null;
        String clz = null;
        if (appInfo.length == 2){
            pkg = appInfo[0];
            clz = appInfo[1];
        }else{
            pkg = appInfo[0];
        }
        Drawable icon = PackageUtils.getAppIcon(FooApp.context, pkg, clz);
        if (icon != null){
            return new ByteArrayInputStream(toPngBytes(AndroidUtils.drawableToBitmap(icon)));
        }
        return null;
    }

    protected InputStream audioAlbumStream(String path, Object extra){
        Bitmap icon = AlbumArtLoader.getAlbumArt(path);
        if (icon != null){
            return new ByteArrayInputStream(toPngBytes(icon));
        }
        return null;
    }

    /**
     * Protected and non-final, so a subclass can change which URIs take the APK branch of
     * getStreamFromFile.
     */
    protected boolean isApkFile(String imageUri){
        return FileTypes.isApkFile(imageUri);
    }

    /**
     * Same overridable hook for the audio branch.
     */
    protected boolean isAudioFile(String imageUri){
        return FileTypes.isAudioFile(imageUri);
    }
}
