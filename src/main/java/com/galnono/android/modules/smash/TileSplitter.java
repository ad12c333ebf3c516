/*
 * Computes tile geometry and per-step displacement for cutting a bitmap into a square grid; only
 * the bitmap's dimensions are read.
 */
package com.galnono.android.modules.smash;

import android.graphics.Bitmap;

public abstract class TileSplitter {
    public static class Tile {
        int angle;
        int x, y, width, height;
        int centerOffsetX, centerOffsetY;
        int stepX, stepY;
        int scaledX, scaledY;
    }

    // Splits the bitmap into a numPerLine x numPerLine grid of tiles that move outward from the center
    public static Tile[] split(Bitmap source, int numPerLine, int scale, int nbStep) {
        int centerX = source.getWidth() / 2;
        int centerY = source.getHeight() / 2;

        // Integer division, so edge pixels beyond numPerLine * w fall in no tile.
        int w = source.getWidth() / numPerLine;
        int h = source.getHeight() / numPerLine;

        Tile[] tiles = new Tile[numPerLine * numPerLine];

        for (int y = 0; y < numPerLine; y++) {
            for (int x = 0; x < numPerLine; x++) {
                Tile tile = new Tile();
                tiles[y * numPerLine + x] = tile;

                tile.x = x * w;
                tile.y = y * h;
                tile.angle = 0;
                tile.centerOffsetX = tile.x - centerX;
                tile.centerOffsetY = tile.y - centerY;
                tile.scaledX = tile.centerOffsetX * scale;
                tile.scaledY = tile.centerOffsetY * scale;
                tile.width = w;
                tile.height = h;

                // Works out to offset*(scale-1)/nbStep, truncated. For a 100x100 bitmap with
                // numPerLine 2, scale 3 and nbStep 10, tile (0,0) has offset -50, scaled -150 and
                // step -10, while tile (1,1) has offset 0 and step 0.
                tile.stepX = (tile.scaledX - tile.centerOffsetX) / nbStep;
                tile.stepY = (tile.scaledY - tile.centerOffsetY) / nbStep;
            }
        }


        return tiles;
    }

}
