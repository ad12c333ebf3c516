/*
 * Base for album entries addressed by an album URI held in path. list() splits that URI's path
 * into segments and hands off to the subclass: one segment goes to listBuckets, two go to
 * listFiles with a row range. The children list caches child items; loadThumbnail reuses it to
 * load the first child's image, and clearChildren discards it.
 */
package app.album;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

import app.util2.TypedMap;

import app.item.FileItem2;
import app.item.RemoteException2;

import file.filter.FileFilter;

import image.ImageLoader;

public abstract class AlbumItem extends FileItem2 implements Pinnable {
    protected String path = null;
    protected String filePath = null;
    protected String alternatePath = null;
    protected List children = null;

    public static String[] splitPath(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return path.split("/");
    }

    public abstract boolean isOthersItem();

    /**
     * Directories use the cached children, or listAll() when none are cached, and load the first
     * child's image. An empty list or a RemoteException2 yields null.
     */
    public Bitmap loadThumbnail() {
        if (this.isDirectory2()) {
            try {
                List items = this.children;
                if (items == null) {
                    items = this.listAll();
                }

                if (items.size() > 0) {
                    String firstPath = ((FileItem2)items.get(0)).getPathOrDefault(null);
                    return ImageLoader.loadBitmapSync(firstPath, null);
                }
            } catch (RemoteException2 e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return ImageLoader.loadBitmapSync(this.getPath2(), null);
        }
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        Uri uri = Uri.parse(this.path);
        String[] segments = splitPath(uri);
        if (segments != null) {
            int to;
            int from;
            // One segment lists buckets, two list the files of the bucket named by the second
            // segment, and deeper paths give null.
            switch(segments.length) {
                case 1:
                    return this.listBuckets(filter);
                case 2:
                    if (params != null) {
                        from = params.getIntOr("from", 1);
                        to = params.getIntOr("to", -1);
                    } else {
                        // Without params the whole bucket is listed: from 1 is the first row and
                        // to -1 sets no upper bound.
                        to = -1;
                        from = 1;
                    }

                    String bucketName = segments[1];
                    return this.listFiles(filter, bucketName, from, to, this.path);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    protected abstract List listBuckets(FileFilter filter);

    protected abstract List listFiles(FileFilter filter, String bucketName, int from, int to, String uri);

    public void clearChildren() {
        this.children = null;
    }
}
