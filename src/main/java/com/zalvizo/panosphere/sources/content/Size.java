/*
 * A width and height pair; toRect anchors it at the origin, so Size(400, 200) gives Rect(0, 0,
 * 400, 200).
 */
package com.zalvizo.panosphere.sources.content;

import android.graphics.Rect;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rect toRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }
}
