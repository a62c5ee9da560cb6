/*
 * Lists three marketplace values, with UNKNOWN as the remaining case.
 */
package com.zalvizo.panosphere.services;

public enum Marketplace {
    GOOGLE_PLAY, AMAZON, UNKNOWN
}
