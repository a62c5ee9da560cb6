/*
 * Stand-in for the com.obj loader's resource access: opens the files an OBJ model names (its
 * material libraries), or gives null when one can't be opened.
 */
package com.obj;

import java.io.InputStream;

public interface ResourceLoader {
    InputStream openFile(String name);
}
