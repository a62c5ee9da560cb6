/*
 * Pairs a texture with the panorama area it covers and the eye it serves; the values are fixed at
 * construction, since there are no setters.
 */
package com.zalvizo.panosphere.sources.content;

import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;

public class PartialTexture {
    private Texture2D texture;
    private PanoramaArea area;
    private EyeType eyeType;

    public PartialTexture(Texture2D texture, PanoramaArea area, EyeType eyeType) {
        this.texture = texture;
        this.area = area;
        this.eyeType = eyeType;
    }

    public EyeType getEyeType() {
        return eyeType;
    }

    public PanoramaArea getArea() {
        return area;
    }

    public Texture2D getTexture() {
        return texture;
    }
}
