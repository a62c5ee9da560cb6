/*
 * Walks every GPS directory and keeps the first non-zero location and the first image-direction
 * value it finds. getPose turns that direction into a heading with zero pitch and zero roll.
 */
package com.zalvizo.panosphere.sources.metadata;

import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;

import java.util.Collection;

public class GPSMetadata {

    private GeoLocation geoLocation;
    private Rational imageDirection;

    public GPSMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }

        Collection<GpsDirectory> directories = metadata.getDirectoriesOfType(GpsDirectory.class);
        if (directories != null) {
            for (GpsDirectory directory : directories) {
                GeoLocation tmpGeoLocation = directory.getGeoLocation();
                // isZero filters out a 0,0 location, so a later directory can still supply a real
                // position.
                if (geoLocation == null && tmpGeoLocation != null && !tmpGeoLocation.isZero()) {
                    geoLocation = tmpGeoLocation;
                }
                // getRational returns null when the tag is absent, so the search continues into
                // later directories until one has it.
                if (imageDirection == null) {
                    imageDirection = directory.getRational(GpsDirectory.TAG_IMG_DIRECTION);
                }
            }
        }
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    /**
     * A direction of 90/1 gives {90.0, 0, 0}. The result is null when no directory had the tag.
     */
    public double[] getPose() {
        if (imageDirection == null) {
            return null;
        }
        return new double[]{imageDirection.doubleValue(), 0, 0};
    }
}
