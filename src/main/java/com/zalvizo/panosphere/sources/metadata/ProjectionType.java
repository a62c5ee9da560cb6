/*
 * Projection kinds a source may carry. The GPano path in ImageMetadata yields only Equirectangular
 * or Undefined, and the other values arrive through setProjectionType.
 */
package com.zalvizo.panosphere.sources.metadata;

public enum ProjectionType {
  Equirectangular,
  Cylindrical,
  CubicHorizontalStrip,
  CubicVerticalStrip,
  Undefined
}
