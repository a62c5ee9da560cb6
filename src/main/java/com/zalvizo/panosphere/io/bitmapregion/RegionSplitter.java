/*
 * Cuts a rectangle into a grid of tiles, each at most maxDimensionSize on a side, with the last
 * row and column clipped to the rectangle's edge.
 */
package com.zalvizo.panosphere.io.bitmapregion;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class RegionSplitter {

    /**
     * Counts round up. For example, width 2500 with a maximum of 1024 gives two full columns plus
     * one 452 pixels wide. Tiles are offset by imageSize.left/top and listed column by column.
     * maxDimensionSize must be nonzero, or the division throws.
     */
    public List<Rect> split(Rect imageSize, int maxDimensionSize) {
        int imageSizeX = imageSize.width();
        int imageSizeY = imageSize.height();

        int columns = imageSizeX / maxDimensionSize;
        int rows = imageSizeY / maxDimensionSize;
        if (imageSizeX % maxDimensionSize > 0) {
            columns += 1;
        }
        if (imageSizeY % maxDimensionSize > 0) {
            rows += 1;
        }

        List<Rect> list = new ArrayList<>(columns * rows);
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                int left = imageSize.left + (maxDimensionSize * x);
                int top = imageSize.top + (maxDimensionSize * y);
                list.add(new Rect(left, top, Math.min(left + maxDimensionSize, imageSize.right), Math.min(top + maxDimensionSize, imageSize.bottom)));
            }
        }

        return list;
    }
}
