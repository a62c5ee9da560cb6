/*
 * Copies every property in the GPano XMP namespace from all XMP directories into one map keyed by
 * full path, such as "GPano:FullPanoWidthPixels". Typed values are parsed only when an accessor
 * asks for them. getArea needs all six crop fields and returns null otherwise. getPose needs a
 * heading and also returns null otherwise. The initial view and projection type fall back to
 * defaults. Parse failures are logged rather than propagated.
 */
package com.zalvizo.panosphere.sources.metadata;

import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GPanoMetadata {
    /**
     * A path found in several directories keeps the value from the last directory read.
     */
    private final Map<String, String> properties = new HashMap<>();

    public GPanoMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }

        Collection<XmpDirectory> directories = metadata.getDirectoriesOfType(XmpDirectory.class);
        if (directories != null) {
            for (XmpDirectory directory : directories) {
                XMPMeta meta = directory.getXMPMeta();
                if (meta != null) {
                    try {
                        Iterator it = meta.iterator("http://ns.google.com/photos/1.0/panorama/", null, null);
                        if (it != null) {
                            while (it.hasNext()) {
                                XMPPropertyInfo info = (XMPPropertyInfo) it.next();
                                String path = info.getPath();
                                String value = info.getValue();
                                // Properties lacking a path or a value are skipped, so the map
                                // holds no null keys or values.
                                if (path != null && value != null) {
                                    this.properties.put(path, value);
                                }
                            }
                        }
                    } catch (XMPException e) {
                        Log.e("GPanoMetadata", "Unable to read XMP metadata", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    /**
     * Throws NoSuchFieldException when the key is missing. An unparsable value is logged and its
     * NumberFormatException rethrown. getPose catches both.
     */
    private double getDouble(String key) throws NoSuchFieldException {
        Object value = this.properties.get(key);
        if (value == null) {
            throw new NoSuchFieldException("Property not found: " + key);
        }
        double d;
        try {
            d = Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            Log.w("GPanoMetadata", "Unable to parse: " + value, e);
            throw e;
        }
        return d;
    }

    /**
     * Returns the parsed value, or defValue when the key is missing or unparsable. For example,
     * "abc" is logged and the default is returned.
     */
    private double getDoubleOrDefault(String key, double defValue) {
        Object value = this.properties.get(key);
        if (value != null) {
            try {
                defValue = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                Log.w("GPanoMetadata", "Unable to parse: " + value, e);
            }
        }
        return defValue;
    }

    /**
     * Same contract as getDouble, parsed as a whole number. A value such as "12.5" fails and
     * throws NumberFormatException.
     */
    private int getInt(String key) throws NoSuchFieldException {
        Object value = this.properties.get(key);
        if (value == null) {
            throw new NoSuchFieldException("Property not found: " + key);
        }
        int i;
        try {
            i = Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            Log.w("GPanoMetadata", "Unable to parse: " + value, e);
            throw e;
        }
        return i;
    }

    /**
     * Decimal text such as "10.5" is not a valid int, so it is logged and the default is returned.
     */
    private int getIntOrDefault(String key, int defValue) {
        Object value = this.properties.get(key);
        if (value != null) {
            try {
                defValue = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                Log.w("GPanoMetadata", "Unable to parse: " + value, e);
            }
        }
        return defValue;
    }

    /**
     * Returns the stored text as-is, with no parsing or trimming.
     */
    private String getStringOrDefault(String key, String defValue) {
        Object value = this.properties.get(key);
        if (value != null) {
            return value.toString();
        }
        return defValue;
    }

    /**
     * If any of the six integer fields is missing or not a whole number, the exception is
     * swallowed and null is returned. No partial area is built.
     */
    public PanoramaArea getArea() {
        PanoramaArea area = null;
        try {
            int fullPanoWidthPixels = getInt("GPano:FullPanoWidthPixels");
            int fullPanoHeightPixels = getInt("GPano:FullPanoHeightPixels");
            int croppedAreaImageWidthPixels = getInt("GPano:CroppedAreaImageWidthPixels");
            int croppedAreaImageHeightPixels = getInt("GPano:CroppedAreaImageHeightPixels");
            int croppedAreaLeftPixels = getInt("GPano:CroppedAreaLeftPixels");
            int croppedAreaTopPixels = getInt("GPano:CroppedAreaTopPixels");
            area = new PanoramaArea(fullPanoWidthPixels, fullPanoHeightPixels, croppedAreaImageWidthPixels, croppedAreaImageHeightPixels, croppedAreaLeftPixels, croppedAreaTopPixels);
        } catch (Exception e) {
        }
        return area;
    }

    /**
     * Each angle falls back to 0 on its own, so a missing heading does not affect a present pitch.
     */
    public int[] getInitialView() {
        int initialViewHeadingDegrees = getIntOrDefault("GPano:InitialViewHeadingDegrees", 0);
        int initialViewPitchDegrees = getIntOrDefault("GPano:InitialViewPitchDegrees", 0);
        int initialViewRollDegrees = getIntOrDefault("GPano:InitialViewRollDegrees", 0);
        return new int[]{initialViewHeadingDegrees, initialViewPitchDegrees, initialViewRollDegrees};
    }

    /**
     * The heading is required, while pitch and roll default to 0. Without a heading the result is
     * null, which lets ImageMetadata fall back to the GPS direction.
     */
    public double[] getPose() {
        double[] pose = null;
        try {
            double poseHeadingDegrees = getDouble("GPano:PoseHeadingDegrees");
            double posePitch = getDoubleOrDefault("GPano:PosePitchDegrees", 0);
            double poseRoll = getDoubleOrDefault("GPano:PoseRollDegrees", 0);
            pose = new double[]{poseHeadingDegrees, posePitch, poseRoll};
        } catch (Exception e) {
        }
        return pose;
    }

    /**
     * With no ProjectionType property, the value reported is "equirectangular".
     */
    public String getProjectionType() {
        return getStringOrDefault("GPano:ProjectionType", "equirectangular");
    }
}
