package com.zalvizo.panosphere.sources.metadata;

import android.util.Log;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

public class DescriptionMetadata {
    private String copyright = null;
    private String description = null;
    /**
     * Stays at the default when metadata is null, there is no IFD0 directory, the tag is absent or
     * its value cannot be read as an int.
     */
    private int orientation = ExifOrientationConverter.HORIZONTAL;

    public DescriptionMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }

        ExifIFD0Directory exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        // Copyright and description are IFD0 tags.
        if (exifDirectory != null) {
            copyright = exifDirectory.getString(ExifIFD0Directory.TAG_COPYRIGHT);
            description = exifDirectory.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
        }
        if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            try {
                // getInt throws MetadataException when the stored value cannot be converted, so
                // the failure is only logged and the horizontal default is kept.
                orientation = exifDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } catch (MetadataException e) {
                Log.d("DescriptionMetadata", "Unable to get orientation from EXIF", e);
            }
        }
    }

    public String getCopyright() {
        return copyright;
    }

    public String getDescription() {
        return description;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Builds a new converter on every call. Any code outside 1..8 is turned into horizontal by the
     * converter's constructor.
     */
    public ExifOrientationConverter getOrientationConverter() {
        return new ExifOrientationConverter(orientation);
    }
}
