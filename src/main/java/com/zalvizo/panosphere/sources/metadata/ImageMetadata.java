/*
 * Wraps one parsed Metadata and derives the GImage, GPano, GPS and description readers from it.
 * getRelevantMetadata merges their values into a SourceMetadataImpl. The first three readers are
 * built on first use and cached, while the description reader is rebuilt on each call.
 */
package com.zalvizo.panosphere.sources.metadata;

import com.drew.metadata.Metadata;

public class ImageMetadata {

    private Metadata metadata;
    /**
     * Can be changed by getRelevantMetadata, and the change persists for later calls.
     */
    private StereoscopicFormat stereoscopicFormat;

    private GImageMetadata gImageMetadata;
    private GPanoMetadata gPanoMetadata;
    private GPSMetadata gpsMetadata;

    /**
     * metadata may be null. Every reader then keeps its defaults, so the merged result holds nulls
     * and defaults.
     */
    public ImageMetadata(Metadata metadata, StereoscopicFormat stereoscopicFormat) {
        this.metadata = metadata;
        this.stereoscopicFormat = stereoscopicFormat;
    }

    public DescriptionMetadata getDescriptionMetadata() {
        return new DescriptionMetadata(metadata);
    }

    public GImageMetadata getGImageMetadata() {
        if (this.gImageMetadata == null) {
            this.gImageMetadata = new GImageMetadata(metadata);
        }
        return gImageMetadata;
    }

    protected GPanoMetadata getGPanoMetadata() {
        if (this.gPanoMetadata == null) {
            this.gPanoMetadata = new GPanoMetadata(metadata);
        }
        return gPanoMetadata;
    }

    public GPSMetadata getGpsMetadata() {
        if (gpsMetadata == null) {
            gpsMetadata = new GPSMetadata(metadata);
        }
        return gpsMetadata;
    }

    public SourceMetadata getRelevantMetadata() {
        GPanoMetadata gPanoMetadata = getGPanoMetadata();
        GImageMetadata gImageMetadata = getGImageMetadata();
        GPSMetadata gpsMetadata = getGpsMetadata();
        DescriptionMetadata descriptionMetadata = getDescriptionMetadata();


        // The GPano pose takes precedence, and the GPS image direction is used only when GPano has
        // no heading. The pose stays null when neither source has one.
        double[] pose = gPanoMetadata.getPose();
        if (pose == null) {
            pose = gpsMetadata.getPose();
        }

        // A monoscopic image carrying an embedded GImage payload is reclassified as
        // CardboardCamera. The field itself is updated, so later calls start from CardboardCamera.
        if (this.stereoscopicFormat == StereoscopicFormat.Monoscopic && gImageMetadata.hasGImage()) {
            this.stereoscopicFormat = StereoscopicFormat.CardboardCamera;
        }

        // The comparison ignores case. Any other declared projection, Cylindrical included,
        // becomes Undefined, and a missing one counts as equirectangular through GPano's default.
        ProjectionType projectionType = "equirectangular".equalsIgnoreCase(gPanoMetadata.getProjectionType())
                ?
                ProjectionType.Equirectangular
                :
                ProjectionType.Undefined;

        String description = descriptionMetadata.getDescription();
        String copyright = descriptionMetadata.getCopyright();

        // The area is null when the GPano crop fields are incomplete.
        return new SourceMetadataImpl(description, copyright, pose, gPanoMetadata.getArea(), gpsMetadata.getGeoLocation(), this.stereoscopicFormat, projectionType, gImageMetadata, descriptionMetadata.getOrientationConverter());
    }
}
