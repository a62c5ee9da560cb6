/*
 * Read view of one image's merged metadata. Projection type and stereo format are the only
 * settable parts, so a later stage can override what was detected.
 */
package com.zalvizo.panosphere.sources.metadata;

import com.drew.lang.GeoLocation;

public interface SourceMetadata {
    PanoramaArea getArea();

    String getCopyright();

    String getDescription();

    GImageMetadata getGImageMetadata();

    GeoLocation getGeoLocation();

    ExifOrientationConverter getOrientationConverter();

    double[] getPose();

    ProjectionType getProjectionType();

    StereoscopicFormat getStereoscopicFormat();

    void setProjectionType(ProjectionType projectionType);

    void setStereoscopicFormat(StereoscopicFormat stereoscopicFormat);
}
