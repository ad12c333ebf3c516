/*
 * Describes a destroyable media entry: its type, title, path and playing state.
 */
package com.galnono.android.widget;

public interface MediaItem extends Destroyable{
    public int getType();
    public String getTitle();
    public String getCurrentPath();
    public boolean isPlaying();
}
