/*
 * Maps the eight EXIF orientation codes to an Android Matrix built once in the constructor.
 * transform uses it to redraw a bitmap upright or to compute its upright size, and
 * reverseTransform maps a rectangle from upright coordinates back to stored-image coordinates.
 * Each method returns its input unchanged when the matrix is the identity. The inverse matrix is
 * computed lazily on the first non-identity reverseTransform and then reused.
 */
package com.zalvizo.panosphere.sources.metadata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvizo.panosphere.sources.content.Size;

public class ExifOrientationConverter {

    public static final int HORIZONTAL = 1;
    public static final int MIRROR_HORIZONTAL = 2;
    public static final int ROTATE_180 = 3;
    public static final int MIRROR_VERTICAL = 4;
    public static final int MIRROR_HORIZONTAL_ROTATE_270_CW = 5;
    public static final int ROTATE_90_CW = 6;
    public static final int MIRROR_HORIZONTAL_ROTATE_90_CW = 7;
    public static final int ROTATE_270_CW = 8;

    /**
     * Enables bitmap filtering and dithering for every draw made by transform(Bitmap).
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Matrix orientationMatrix = null;
    private Matrix inverseMatrix = null;

    public ExifOrientationConverter() {
        this(HORIZONTAL);
    }

    public ExifOrientationConverter(int orientation) {
        // An out-of-range code gives an identity matrix, so every transform becomes a
        // pass-through.
        if (orientation < HORIZONTAL || orientation > ROTATE_270_CW) {
            orientation = HORIZONTAL;
        }
        this.orientationMatrix = createOrientationMatrix(orientation);
    }

    private Matrix createOrientationMatrix(int orientation) {
        Matrix mat = new Matrix();
        // Every matrix turns about the origin, so mapped shapes can land at negative coordinates.
        // For example, ROTATE_90_CW sends (x,y) to (-y,x), and the bounds 0,0,400,300 become
        // -300,0,0,400. Callers therefore shift results back by the mapped left and top.
        switch (orientation) {
            case HORIZONTAL:
                break;
            case MIRROR_HORIZONTAL:
                mat.setScale(-1, 1);
                break;
            case ROTATE_180:
                mat.setRotate(180);
                break;
            case MIRROR_VERTICAL:
                mat.setScale(1, -1);
                break;
            case MIRROR_HORIZONTAL_ROTATE_270_CW:
                // setScale followed by postRotate mirrors first and then rotates the mirrored
                // image.
                mat.setScale(-1, 1);
                mat.postRotate(-90);
                break;
            case ROTATE_90_CW:
                mat.setRotate(90);
                break;
            case MIRROR_HORIZONTAL_ROTATE_90_CW:
                mat.setScale(-1, 1);
                mat.postRotate(90);
                break;
            case ROTATE_270_CW:
                mat.setRotate(-90);
                break;
        }
        return mat;
    }

    /**
     * Both rectangles are mapped through the inverse, and the result is shifted by the mapped
     * bitmap's top-left corner. Example for ROTATE_90_CW: upright bitmap 0,0,300,400 maps to
     * 0,-300,400,0. rect 0,0,100,50 maps to 0,-100,50,0, and after the offset of +300 it becomes
     * 0,200,50,300.
     */
    public Rect reverseTransform(Rect rect, Rect bitmapSize) {
        if (orientationMatrix.isIdentity()) {
            // Returns the same Rect instance, not a copy.
            return rect;
        }
        if (inverseMatrix == null) {
            Matrix inverseMatrix = new Matrix();
            orientationMatrix.invert(inverseMatrix);
            this.inverseMatrix = inverseMatrix;
        }
        RectF inputRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        RectF inputBitmapSize = new RectF(bitmapSize.left, bitmapSize.top, bitmapSize.right, bitmapSize.bottom);
        inverseMatrix.mapRect(inputRect);
        inverseMatrix.mapRect(inputBitmapSize);
        // Without this shift the inverse rotation would leave coordinates negative, outside the
        // stored bitmap.
        inputRect.offset(-inputBitmapSize.left, -inputBitmapSize.top);
        Rect newRect = new Rect();
        // Rounds each edge to the nearest integer pixel.
        inputRect.round(newRect);
        return newRect;
    }

    /**
     * The output is sized from the mapped bounds and uses the source config. The drawing matrix
     * adds a translation by the negated mapped top-left, so the rotated or mirrored pixels land
     * inside the output.
     */
    public Bitmap transform(Bitmap bitmap) {
        Matrix mat = this.orientationMatrix;
        if (mat.isIdentity()) {
            return bitmap;
        }
        RectF newSize = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mat.mapRect(newSize);
        int width = Math.round(newSize.width());
        int height = Math.round(newSize.height());
        Bitmap output = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Matrix transform = new Matrix();
        transform.set(mat);
        transform.postTranslate(-newSize.left, -newSize.top);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, transform, this.paint);
        // Detaches the canvas so it no longer points at the output bitmap.
        canvas.setBitmap(null);
        return output;
    }

    /**
     * Returns the upright size as a rectangle at the origin. For example, ROTATE_90_CW turns
     * 400x300 into 0,0,300,400.
     */
    public Rect transform(Size size) {
        Matrix mat = this.orientationMatrix;
        if (mat.isIdentity()) {
            return size.toRect();
        }
        RectF newSize = new RectF(0, 0, size.getWidth(), size.getHeight());
        mat.mapRect(newSize);
        newSize.offset(-newSize.left, -newSize.top);
        Rect newRect = new Rect();
        newSize.round(newRect);
        return newRect;
    }
}
