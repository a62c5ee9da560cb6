/*
 * Tags a panorama crop with one cube face and turns its pixel bounds into fractions of the full
 * panorama size, held in a PartialFace. The crop fields and their getters come from PanoramaArea.
 * toPartialFace flips the vertical axis, so Y fractions grow upward from the bottom of the full
 * image.
 */
package com.zalvizo.panosphere.sources.metadata;

public class CubicPanoramaArea extends PanoramaArea {

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private Face face;

    public CubicPanoramaArea(Face face, int fullPanoWidthPixels, int fullPanoHeightPixels, int croppedAreaImageWidthPixels, int croppedAreaImageHeightPixels, int croppedAreaLeftPixels, int croppedAreaTopPixels) {
        super(fullPanoWidthPixels, fullPanoHeightPixels, croppedAreaImageWidthPixels, croppedAreaImageHeightPixels, croppedAreaLeftPixels, croppedAreaTopPixels);
        this.face = face;
    }

    public Face getFace() {
        return face;
    }

    public enum Face {
        Top, Bottom,
        Left, Right,
        Front, Back
    }

    /**
     * Holds the fractional bounds built by toPartialFace, with Y measured upward from the bottom.
     * When the crop lies inside the full panorama, each value is between 0 and 1.
     */
    public static class PartialFace {
        protected final double startX;
        protected final double endX;
        protected final double startY;
        protected final double endY;

        public PartialFace(double startX, double endX, double startY, double endY) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }

        public double getEndX() {
            return endX;
        }

        public double getEndY() {
            return endY;
        }

        public double getStartX() {
            return startX;
        }

        public double getStartY() {
            return startY;
        }
    }

    /**
     * Example: full 1000x500, crop left 250, width 500, top 100, height 200. That gives X
     * 250/1000=0.25 to 750/1000=0.75. The local "top" holds the lower pixel edge, row 300, so
     * startY=1-300/500=0.4 and endY=1-100/500=0.8.
     */
    public PartialFace toPartialFace(){
        double left = getCroppedAreaLeftPixels();
        double right = (double) getCroppedAreaLeftPixels() + (double) getCroppedAreaImageWidthPixels();
        double top = (double) getCroppedAreaTopPixels() + (double) getCroppedAreaImageHeightPixels();
        double bottom = getCroppedAreaTopPixels();

        // The sizes are widened to double here so the divisions below keep their fractions instead
        // of truncating.
        double sizeWidth = getFullPanoWidthPixels();
        double sizeHeight = getFullPanoHeightPixels();

        return new PartialFace(left / sizeWidth, right / sizeWidth, 1 - top / sizeHeight, 1 - bottom / sizeHeight);
    }

}
