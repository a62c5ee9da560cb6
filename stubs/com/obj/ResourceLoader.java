package com.obj;

import java.io.InputStream;

public interface ResourceLoader {
    InputStream openFile(String name);
}
