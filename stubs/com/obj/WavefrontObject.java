package com.obj;

import java.io.InputStream;

public class WavefrontObject {
    public WavefrontObject(ResourceLoader loader, InputStream stream) {
    }
}
