/*
 * Contract for plugin content: HomeViewPlugin builds its view in getContentView and applies info,
 * icon, color and data calls to it.
 */
package com.galnono.android.plugin;

import android.graphics.Bitmap;
import android.view.View;

import app.util2.TypedMap;

public interface PluginContent {

    View getContentView();
    
    void setIconBackground(Bitmap bitmap);

    void setColor(int pathColor);

    void release();

    void updateData(TypedMap data);

    void setInfo(PluginBase.PluginItem item);
    
    void setIcon(Bitmap bitmap);
}
