package com.zalvizo.panosphere.sources.metadata;

import android.util.Log;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

public class DescriptionMetadata {
    private String copyright = null;
    private String description = null;
    private int orientation = ExifOrientationConverter.HORIZONTAL;

    /**
     * A null metadata object leaves every field at its default: null text and HORIZONTAL
     * orientation.
     */
    public DescriptionMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }

        ExifSubIFDDirectory exifSubDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        ExifIFD0Directory exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (exifSubDirectory != null) {
            copyright = exifSubDirectory.getString(ExifSubIFDDirectory.TAG_COPYRIGHT);
            description = exifSubDirectory.getString(ExifSubIFDDirectory.TAG_IMAGE_DESCRIPTION);
        }
        // If the orientation tag is missing or unreadable, orientation stays HORIZONTAL.
        if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            try {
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

    public ExifOrientationConverter getOrientationConverter() {
        return new ExifOrientationConverter(orientation);
    }
}
