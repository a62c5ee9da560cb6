/*
 * Stereo image layouts. MetadataUtils treats every value except Monoscopic as stereo, and
 * ImageMetadata chooses CardboardCamera when a GImage payload is found.
 */
package com.zalvizo.panosphere.sources.metadata;

public enum StereoscopicFormat {
  Monoscopic,
  MPO,
  CardboardCamera,
  SideBySide,
  TopBottom
}
