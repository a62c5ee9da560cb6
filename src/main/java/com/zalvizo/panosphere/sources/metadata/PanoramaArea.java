/*
 * Places a cropped image inside a full equirectangular panorama in pixels, using the fields GPano
 * uses. The class can build a centered default from an image size, derive a sub-crop, convert
 * bounds to angle ranges and adjust to a different decoded size. validate is the only method that
 * changes an instance; partialArea and toRadians return new objects.
 */
package com.zalvizo.panosphere.sources.metadata;

import android.graphics.Rect;

public class PanoramaArea {

    /**
     * Angle bounds in radians as produced by toRadians, horizontal first and then vertical.
     */
    public static class PartialSphere {
        protected final double startAngleH;
        protected final double endAngleH;
        protected final double startAngleV;
        protected final double endAngleV;

        public PartialSphere(double startAngleH, double endAngleH, double startAngleV, double endAngleV) {
            this.startAngleH = startAngleH;
            this.endAngleH = endAngleH;
            this.startAngleV = startAngleV;
            this.endAngleV = endAngleV;
        }

        public double getEndAngleH() {
            return endAngleH;
        }

        public double getEndAngleV() {
            return endAngleV;
        }

        public double getStartAngleH() {
            return startAngleH;
        }

        public double getStartAngleV() {
            return startAngleV;
        }
    }

    private int fullPanoWidthPixels;
    private int fullPanoHeightPixels;
    private int croppedAreaImageWidthPixels;
    private int croppedAreaImageHeightPixels;
    private int croppedAreaLeftPixels;
    private int croppedAreaTopPixels;

    /**
     * Assumes a 2:1 full panorama and centers the image inside it. For example, 4000x1000 gives a
     * 4000x2000 panorama with top 500, and 1000x1000 gives 2000x1000 with left 500. Odd sizes
     * truncate, so 3001 wide gives a height of 1500.
     */
    public static PanoramaArea fromImageSize(int width, int height) {
        int croppedAreaLeftPixels, croppedAreaTopPixels;
        int fullPanoWidthPixels, fullPanoHeightPixels;
        int croppedAreaImageWidthPixels = width;
        int croppedAreaImageHeightPixels = height;

        // An image at least twice as wide as it is tall spans the full width. A narrower one spans
        // the full height.
        if (croppedAreaImageWidthPixels >= 2 * croppedAreaImageHeightPixels) {
            fullPanoWidthPixels = croppedAreaImageWidthPixels;
            croppedAreaLeftPixels = 0;
            fullPanoHeightPixels = croppedAreaImageWidthPixels / 2;
            croppedAreaTopPixels = (fullPanoHeightPixels - croppedAreaImageHeightPixels) / 2;
        } else {
            fullPanoWidthPixels = croppedAreaImageHeightPixels * 2;
            croppedAreaLeftPixels = (fullPanoWidthPixels - croppedAreaImageWidthPixels) / 2;
            fullPanoHeightPixels = croppedAreaImageHeightPixels;
            croppedAreaTopPixels = 0;
        }

        return new PanoramaArea(fullPanoWidthPixels, fullPanoHeightPixels, croppedAreaImageWidthPixels, croppedAreaImageHeightPixels, croppedAreaLeftPixels, croppedAreaTopPixels);
    }

    public PanoramaArea(int fullPanoWidthPixels, int fullPanoHeightPixels, int croppedAreaImageWidthPixels, int croppedAreaImageHeightPixels, int croppedAreaLeftPixels, int croppedAreaTopPixels) {
        this.fullPanoWidthPixels = fullPanoWidthPixels;
        this.fullPanoHeightPixels = fullPanoHeightPixels;
        this.croppedAreaImageWidthPixels = croppedAreaImageWidthPixels;
        this.croppedAreaImageHeightPixels = croppedAreaImageHeightPixels;
        this.croppedAreaLeftPixels = croppedAreaLeftPixels;
        this.croppedAreaTopPixels = croppedAreaTopPixels;
    }

    public int getCroppedAreaImageHeightPixels() {
        return croppedAreaImageHeightPixels;
    }

    public int getCroppedAreaImageWidthPixels() {
        return croppedAreaImageWidthPixels;
    }

    public int getCroppedAreaLeftPixels() {
        return croppedAreaLeftPixels;
    }

    public int getCroppedAreaTopPixels() {
        return croppedAreaTopPixels;
    }

    public int getFullPanoHeightPixels() {
        return fullPanoHeightPixels;
    }

    public int getFullPanoWidthPixels() {
        return fullPanoWidthPixels;
    }

    /**
     * rect is relative to the current crop. The full size is kept and the offsets are added. For
     * example, crop left 100, top 50 and rect 10,20,110,70 give left 110, top 70, size 100x50.
     */
    public PanoramaArea partialArea(Rect rect) {
        int fullPanoWidthPixels = this.fullPanoWidthPixels;
        int fullPanoHeightPixels = this.fullPanoHeightPixels;
        int croppedAreaImageWidthPixels = rect.width();
        int croppedAreaImageHeightPixels = rect.height();
        int croppedAreaLeftPixels = this.croppedAreaLeftPixels + rect.left;
        int croppedAreaTopPixels = this.croppedAreaTopPixels + rect.top;

        return new PanoramaArea(fullPanoWidthPixels, fullPanoHeightPixels, croppedAreaImageWidthPixels, croppedAreaImageHeightPixels, croppedAreaLeftPixels, croppedAreaTopPixels);
    }

    /**
     * Offsets are measured from the panorama center, with W/2 truncating for odd widths. Example:
     * full 4000x2000, crop left 1000, width 2000, top 500, height 1000. Horizontal offsets are
     * -1000 and 1000, giving 2π+π/2=2.5π then 1.5π, so angles fall from left to right. Vertical
     * offsets are 500 and -500, giving -π/4 to π/4.
     */
    public PartialSphere toRadians() {
        int offsetAngle_horizontal_start = this.croppedAreaLeftPixels - this.fullPanoWidthPixels / 2;
        int offsetAngle_horizontal_end = this.croppedAreaLeftPixels + this.croppedAreaImageWidthPixels - this.fullPanoWidthPixels / 2;

        int offsetAngle_vertical_start = this.fullPanoHeightPixels / 2 - this.croppedAreaTopPixels;
        int offsetAngle_vertical_end = this.fullPanoHeightPixels / 2 - (this.croppedAreaTopPixels + this.croppedAreaImageHeightPixels);

        double horizontalPanoramaAngle = Math.PI * 2; // or 360deg
        double verticalPanoramaAngle = Math.PI; // or 180deg

        // The int offset is widened to double by the multiplication, so the fraction is not
        // truncated.
        double horizontalStartAngle = horizontalPanoramaAngle - (horizontalPanoramaAngle * offsetAngle_horizontal_start / fullPanoWidthPixels);
        double horizontalEndAngle = horizontalPanoramaAngle - (horizontalPanoramaAngle * offsetAngle_horizontal_end / fullPanoWidthPixels);

        // The start uses the crop's lower edge, so start is below end and positive angles lie
        // above the horizon.
        double verticalStartAngle = (verticalPanoramaAngle * offsetAngle_vertical_end / fullPanoHeightPixels);
        double verticalEndAngle = (verticalPanoramaAngle * offsetAngle_vertical_start / fullPanoHeightPixels);

        return new PartialSphere(horizontalStartAngle, horizontalEndAngle, verticalStartAngle, verticalEndAngle);
    }

    /**
     * Does nothing when the decoded size already matches the crop.
     */
    public void validate(int width, int height) {
        if (croppedAreaImageWidthPixels != width || croppedAreaImageHeightPixels != height) {
            // if the ratio of width and height is unchanged the area is scaled,
            // otherwise it is recreated from the image size
            int oldWidth = croppedAreaImageWidthPixels;
            int oldHeight = croppedAreaImageHeightPixels;
            // Cross-multiplication tests for an equal aspect ratio without floating point. For
            // example, a 2000x1000 crop in a 4000x2000 panorama at left 1000, top 500, decoded as
            // 1000x500, gives 2000*500 == 1000*1000. That scales everything by half, to a
            // 2000x1000 panorama at left 500, top 250. The zero checks send empty old sizes to the
            // rebuild branch, since 0 == 0 would pass the test and then divide by zero.
            if (oldWidth * height == width * oldHeight
                    && oldWidth != 0 && oldHeight != 0) {
                croppedAreaImageWidthPixels = width;
                croppedAreaImageHeightPixels = height;
                fullPanoWidthPixels = fullPanoWidthPixels * width / oldWidth;
                fullPanoHeightPixels = fullPanoHeightPixels * height / oldHeight;
                croppedAreaLeftPixels = croppedAreaLeftPixels * width / oldWidth;
                croppedAreaTopPixels = croppedAreaTopPixels * height / oldHeight;
            } else {
                PanoramaArea recreateArea = fromImageSize(width, height);
                fullPanoWidthPixels = recreateArea.fullPanoWidthPixels;
                fullPanoHeightPixels = recreateArea.fullPanoHeightPixels;
                croppedAreaImageWidthPixels = recreateArea.croppedAreaImageWidthPixels;
                croppedAreaImageHeightPixels = recreateArea.croppedAreaImageHeightPixels;
                croppedAreaLeftPixels = recreateArea.croppedAreaLeftPixels;
                croppedAreaTopPixels = recreateArea.croppedAreaTopPixels;
            }
        }
    }
}
