/*
 * Which eye a texture is for: both (MONOCULAR), or one stereo half.
 */
package com.zalvizo.panosphere.sources.content;

public enum EyeType {
    MONOCULAR,
    LEFT,
    RIGHT
}
