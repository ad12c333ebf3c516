/*
 * Image view that overlays small badges on a folder thumbnail: a type icon at the bottom-right
 * chosen from the folder path, and a shortcut arrow at the bottom-left when the link flag is set.
 * setFolderTypeIcon resolves the path to a drawable id once. onDraw loads that bitmap through a
 * static cache shared by all instances, keyed by id and guarded by its own lock. Badge sizes step
 * down as the view gets narrower.
 */
package com.galnono.android.fooclasses;

import app.util2.AndroidUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.galnono.android.webdav.WebdavConfig;

import app.item.FileItem2;
import app.item.MediaItem;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FolderImageView extends ImageView {

    /**
     * Maps a drawable id to its Bitmap; clearCache empties it for all views at once.
     */
    public static SparseArray bitmapCache = new SparseArray<>();

    /**
     * Drawable id of the type badge, or 0 for none.
     */
    private int folderType = 0;

    /**
     * Loaded lazily on the first draw that needs it, then kept for every instance.
     */
    private static Bitmap shortcutBitmap = null;

    private Rect iconBounds = new Rect();

    private final int iconSize = ViewDimens.dpToPx(26);

    boolean linkFlag = false;

    public FolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void clearCache(){
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    /**
     * Returns a drawable id for the badge, or 0 when isExternalSdPath rejects the path or its type
     * has no badge. For the listed cloud providers, the value from the media item's getMediaType
     * is returned and used as the id.
     */
    public static int getFolderTypeIcon(String p){

        if (PathUtils2.isExternalSdPath(p)) {
            // 1, 2 and 7 get the remote folder icon, 4 is a cloud drive, 32 is OTG storage
            int type = AndroidUtils.getPathType(p);
			if(type == 2){
                return  R.drawable.folder_type_remote;
            }else if(type == 1){
                return  R.drawable.folder_type_remote;
            }else if(type == 7){
                if(WebdavConfig.isYandexPath(p)){
                    return R.drawable.home_yandex;
                }
                return  R.drawable.folder_type_remote;
            }else if (type == 4) {
                String cloudTypeStr = PathUtils2.getProviderName(p);
                if ("googleDrive".equalsIgnoreCase(cloudTypeStr)
                        || "oneDrive".equalsIgnoreCase(cloudTypeStr)  || "baidu".equalsIgnoreCase(cloudTypeStr)) {
                    return ((MediaItem) FileItem2.create(p)).getMediaType();
                }
            }else if(type == 32) {
                 return R.drawable.folder_type_otg;
            }
        }

        return 0;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = null;
        if(folderType != 0) {
            // The lookup and insert sit in one synchronized block, so two views cannot both be
            // between get and put at the same time.
            synchronized (bitmapCache) {
                bitmap = (Bitmap) bitmapCache.get(folderType);
                if (bitmap == null) {
                    bitmap = ResourceUtil.getBitmap(folderType);
                    bitmapCache.put(folderType, bitmap);
                }
            }
        }
        if(bitmap != null){
            // A width over 50dp uses the full 26dp badge, raised by a quarter of its size. For
            // example, with 26dp as 78px in a 300px square view, the bounds are 222,203 to
            // 300,281. Over 20dp the badge is halved, and smaller views get a quarter size.
            if(getWidth() > ViewDimens.dpToPx(50)){
                iconBounds.set(getWidth()-iconSize,getHeight() - iconSize -iconSize/4,getWidth(),getHeight() - iconSize/4);
            }else if(getWidth() > ViewDimens.dpToPx(20)){
                iconBounds.set(getWidth()-iconSize/2,getHeight() - iconSize/2 - iconSize/8,getWidth(),getHeight()- iconSize/8);
            }else{
                iconBounds.set(getWidth()-iconSize/4,getHeight() - iconSize/4 - iconSize/16,getWidth(),getHeight()- iconSize/16);
            }
            canvas.drawBitmap(bitmap,null, iconBounds,null);
        }
        if(linkFlag){
            if(shortcutBitmap == null){
                shortcutBitmap = ResourceUtil.getBitmap(R.drawable.file_shortcut);
            }
            if(shortcutBitmap != null){
                int shortcutIconSize = 0;
                int margin = 0;
                // For views wider than 40dp the shortcut badge is 18dp with a 6dp margin above the
                // bottom; otherwise it is 12dp with a 1dp margin.
                if(getWidth() > ViewDimens.dpToPx(40)){
                    shortcutIconSize = ViewDimens.dpToPx(18);
                    margin = ViewDimens.dpToPx(6);
                }else{
                    shortcutIconSize = ViewDimens.dpToPx(12);
                    margin = ViewDimens.dpToPx(1);
                }
                iconBounds.set(0,getHeight() - shortcutIconSize - margin, shortcutIconSize,getHeight() - margin);
                canvas.drawBitmap(shortcutBitmap,null, iconBounds,null);
            }
        }
    }

    /**
     * The path is resolved once here, so onDraw only does a cache lookup.
     */
    public void setFolderTypeIcon(String path) {
        folderType = getFolderTypeIcon(path);
        invalidate();
    }
    public void setLinkFlag(boolean flag){
        linkFlag = flag;
        this.invalidate();
    }
}
