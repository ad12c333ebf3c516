/*
 * Looks up an audio file in the external MediaStore audio table by its real path, then loads album
 * art for the matching song and album id. The result is null when the query gives no cursor, no
 * row matches, or the row has no album key.
 */
package image;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.galnono.android.FooApp;

import app.util2.PathUtils2;

public abstract class AlbumArtLoader {
    public static Bitmap getAlbumArt(String path){
        Bitmap bitmap = null;
        String selection = MediaStore.Audio.Media.DATA + "=?";
        // The DATA column holds filesystem paths, so the given path is converted with toRealPath
        // before matching.
        String[] args = {PathUtils2.toRealPath(path)};
        String[] proj = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY};
        Cursor cursor = FooApp.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, args, null);
        if (cursor == null){
            return null;
        }
        // Only the first matching row is read.
        if (cursor.moveToFirst()){
            long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String albumKey = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
            if (albumKey != null){
                bitmap = PathUtils2.loadAlbumArt(FooApp.context, songId, albumId);
            }
        }
        // Reached whether or not a row matched, so the cursor is closed on both paths.
        cursor.close();
        return bitmap;
    }
}
