/*
 * Scans every XMP directory for properties in the GImage namespace and keeps the MIME type and the
 * base64 image payload. When several directories carry a property, the last one read wins.
 * getGImage decodes the payload anew on each call, and hasGImage depends only on the payload, not
 * on the MIME type.
 */
package com.zalvizo.panosphere.sources.metadata;

import android.util.Base64;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collection;
import java.util.Iterator;

public class GImageMetadata {
    public static final String SCHEMA_NS = "http://ns.google.com/photos/1.0/image/";

    private String mimeType;
    private String base64Data;

    public GImageMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }

        Collection<XmpDirectory> directories = metadata.getDirectoriesOfType(XmpDirectory.class);
        if (directories != null) {
            for (XmpDirectory directory : directories) {
                XMPMeta meta = directory.getXMPMeta();
                if (meta != null) {
                    try {
                        // Passing a null property path limits iteration to properties of the
                        // schema namespace. Their paths carry the "GImage:" prefix matched below.
                        Iterator it = meta.iterator(SCHEMA_NS, null, null);
                        if (it != null) {
                            while (it.hasNext()) {
                                XMPPropertyInfo info = (XMPPropertyInfo) it.next();
                                String path = info.getPath();
                                if ("GImage:Mime".equals(path)) {
                                    this.mimeType = info.getValue();
                                } else if ("GImage:Data".equals(path)) {
                                    this.base64Data = info.getValue();
                                }
                            }
                        }
                    } catch (XMPException e) {
                        Log.e("GImageMetadata", "Unable to read XMP metadata", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    /**
     * base64Data stays null when no GImage:Data property was found, so hasGImage is the check to
     * make before calling this.
     */
    public byte[] getGImage() {
        return Base64.decode(base64Data, Base64.DEFAULT);
    }

    public String getGImageMime() {
        return mimeType;
    }

    public boolean hasGImage() {
        return base64Data != null;
    }
}
