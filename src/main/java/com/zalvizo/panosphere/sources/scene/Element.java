/*
 * Plain data holder for one scene entry: an id, name and source string, a projection type
 * defaulting to "equirectangular", three pose angles in degrees defaulting to zero, and
 * cropped-area and full-size pixel dimensions and offsets.
 */
package com.zalvizo.panosphere.sources.scene;

public class Element {

    protected String id;
    protected String name;
    protected String source;

    protected String projectionType = "equirectangular";

    protected double poseHeadingDegrees = 0.0;
    protected double posePitchDegrees = 0.0;
    protected double poseRollDegrees = 0.0;

    protected int croppedAreaImageWidthPixels;
    protected int croppedAreaImageHeightPixels;

    protected int fullPanoWidthPixels;
    protected int fullPanoHeightPixels;

    protected int croppedAreaLeftPixels;
    protected int croppedAreaTopPixels;

}
