/*
 * Plain holder for merged metadata, filled by ImageMetadata.getRelevantMetadata through the full
 * constructor. The no-argument constructor sets only Monoscopic and Equirectangular, leaving every
 * other field null, the orientation converter included.
 */
package com.zalvizo.panosphere.sources.metadata;

import com.drew.lang.GeoLocation;

public class SourceMetadataImpl implements SourceMetadata {

    private String description;
    private String copyright;

    /**
     * Heading, pitch and roll in degrees, or null. The getter returns this same array, so changes
     * to it by a caller show up here.
     */
    private double[] pose;
    /**
     * Null when the GPano crop fields were incomplete.
     */
    private PanoramaArea area;
    private GeoLocation geoLocation;
    private GImageMetadata gImageMetadata;

    private StereoscopicFormat stereoscopicFormat;
    private ProjectionType projectionType;
    /**
     * Stays null when the no-argument constructor is used.
     */
    private ExifOrientationConverter orientationConverter;

    public SourceMetadataImpl() {
        stereoscopicFormat = StereoscopicFormat.Monoscopic;
        projectionType = ProjectionType.Equirectangular;
    }

    /**
     * Stores every argument as given, with no null checks or copies.
     */
    public SourceMetadataImpl(String description, String copyright, double[] pose, PanoramaArea area, GeoLocation geoLocation, StereoscopicFormat stereoscopicFormat, ProjectionType projectionType, GImageMetadata gImageMetadata, ExifOrientationConverter orientationConverter) {
        this.description = description;
        this.copyright = copyright;
        this.pose = pose;
        this.area = area;
        this.geoLocation = geoLocation;
        this.stereoscopicFormat = stereoscopicFormat;

        this.projectionType = projectionType;
        this.gImageMetadata = gImageMetadata;
        this.orientationConverter = orientationConverter;
    }

    @Override
    public PanoramaArea getArea() {
        return area;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public GImageMetadata getGImageMetadata() {
        return gImageMetadata;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    @Override
    public ExifOrientationConverter getOrientationConverter() {
        return orientationConverter;
    }

    @Override
    public ProjectionType getProjectionType() {
        return projectionType;
    }

    /**
     * Replaces the detected projection for all later readers of this object.
     */
    @Override
    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    @Override
    public double[] getPose() {
        return pose;
    }

    @Override
    public StereoscopicFormat getStereoscopicFormat() {
        return stereoscopicFormat;
    }

    @Override
    public void setStereoscopicFormat(StereoscopicFormat stereoscopicFormat) {
        this.stereoscopicFormat = stereoscopicFormat;
    }
}
