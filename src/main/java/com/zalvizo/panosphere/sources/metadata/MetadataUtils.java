/*
 * Treats every format except Monoscopic as stereo, including MPO and CardboardCamera.
 */
package com.zalvizo.panosphere.sources.metadata;

public final class MetadataUtils {
    public static boolean isStereoscopic(StereoscopicFormat stereoscopicFormat) {
        return stereoscopicFormat != StereoscopicFormat.Monoscopic;
    }
}
