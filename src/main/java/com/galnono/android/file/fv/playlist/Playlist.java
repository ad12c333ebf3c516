/*
 * Maps a saved playlist row (name, music or video type, creation time) through the ORM base and
 * offers static lookups by name and by type. Both lookups treat rows with no stored type as music.
 * The temp flag is set only through the constructor and is kept out of persistence.
 */
package com.galnono.android.file.fv.playlist;

import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.List;

public class Playlist extends OrmEntity {
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    public String name;
    public int type;
    public long createTime;
    @IgnoreMarker
    private boolean isTempList;
    public Playlist() {
        this(false);
    }

    public static Playlist queryByName(String name, int type) {
        String where = type == TYPE_MUSIC ? "(type = ? or type is null) and name = ?" : "type = ? and name = ?";
        String[] whereArgs = new String[] {"" + type, name};
        // Only the first matching row is returned, and null when nothing matches.
        List<Playlist> list = query(Playlist.class, false, where, whereArgs, null, null, null, null, null);
        if (list != null && list.size() > 0)
            return list.get(0);
        return null;
    }

    public static List<Playlist> queryByType(int type)  {
        String where = type == TYPE_MUSIC ? "type = ? or type is null" : "type = ?";
        String[] whereArgs = new String[] {"" + type};
        return query(Playlist.class, false, where, whereArgs, null, null, null, null, null);
    }

    public boolean isTempList() {
        return isTempList;
    }

    public Playlist(boolean isTemp) {
        isTempList = isTemp;
    }
}
