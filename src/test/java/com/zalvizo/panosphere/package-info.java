/**
 * Real image decoding (region decoder, bitmaps) for every test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.zalvizo.panosphere;

import org.robolectric.annotation.GraphicsMode;
