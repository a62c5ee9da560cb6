package com.zalvizo.panosphere;

import android.net.Uri;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Image files made for the tests: plain JPEGs, JPEGs with XMP, and MPOs.
 */
final class TestImages {
    private TestImages() {
    }

    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        return jpeg(width, height, rgb, rgb);
    }

    /**
     * The right half gets its own color so a test can tell the two halves apart.
     */
    static byte[] jpeg(int width, int height, int rgb, int rightHalfRgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(new Color(rightHalfRgb));
        // width - width / 2 covers odd widths: for width 65 the right part starts at 32 and is 33
        // pixels wide.
        graphics.fillRect(width / 2, 0, width - width / 2, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Puts an APP segment with the given payload right after the JPEG's start marker.
     */
    static byte[] withSegment(byte[] jpeg, int marker, byte[] payload) {
        // 4 extra bytes: 2 for the marker and 2 for the length field.
        ByteBuffer buffer = ByteBuffer.allocate(jpeg.length + 4 + payload.length);
        // The SOI marker stays first. The length counts itself and the payload but not the marker:
        // a 100-byte payload gives 102. It is 16 bits, so payloads over 65533 bytes do not fit.
        buffer.put(jpeg, 0, 2).putShort((short) marker).putShort((short) (payload.length + 2)).put(payload);
        buffer.put(jpeg, 2, jpeg.length - 2);
        return buffer.array();
    }

    /**
     * Adds an XMP packet whose rdf:Description carries the given attributes, e.g.
     * {@code GPano:PoseHeadingDegrees="90"}.
     */
    static byte[] withXmp(byte[] jpeg, String attributes) {
        // The namespace URI and its NUL are the APP1 header that marks the segment as XMP. The
        // attributes go in verbatim and must be valid XML attributes.
        String xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF "
                + "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" "
                + "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" "
                + "xmlns:GImage=\"http://ns.google.com/photos/1.0/image/\" " + attributes
                + "/></rdf:RDF></x:xmpmeta>";
        return withSegment(jpeg, 0xFFE1, xmp.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds an EXIF segment whose first directory holds the given image description.
     */
    static byte[] withExifDescription(byte[] jpeg, String description) {
        byte[] text = (description + "\0").getBytes(StandardCharsets.US_ASCII);
        // 26 bytes from the TIFF header to the text: 8 header, 2 entry count, 12 for the one
        // entry, 4 next-IFD offset.
        ByteBuffer exif = ByteBuffer.allocate(6 + 26 + text.length);
        exif.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x4D4D002A).putInt(8); // big-endian TIFF header
        // One entry: tag 0x010E (ImageDescription), type 2 (ASCII), count including the NUL, value
        // at offset 26.
        exif.putShort((short) 1).putShort((short) 0x010E).putShort((short) 2).putInt(text.length).putInt(26);
        exif.putInt(0).put(text); // next IFD, then the text at offset 26
        return withSegment(jpeg, 0xFFE1, exif.array());
    }

    /**
     * Two JPEGs in one file, indexed by an MP Format segment in the first.
     */
    static byte[] mpo(byte[] left, byte[] right) {
        // 74 = 4 for "MPF\0" + 8 header + 2 count + 2 entries of 12 + 4 next IFD + 2 image entries
        // of 16.
        ByteBuffer mpf = ByteBuffer.allocate(74);
        mpf.put("MPF\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x4D4D002A).putInt(8); // big-endian TIFF header
        mpf.putShort((short) 2);
        // Type 7 (UNDEFINED), 4 bytes, so "0100" fits inline in the value field.
        mpf.putShort((short) 0xB000).putShort((short) 7).putInt(4).put("0100".getBytes(StandardCharsets.US_ASCII));
        // Type 4 (LONG), count 1, value 2: two images.
        mpf.putShort((short) 0xB001).putShort((short) 4).putInt(1).putInt(2);
        mpf.putInt(0); // next IFD
        // Size of the first image once the 4-byte segment header and the 74-byte payload are
        // inserted.
        int firstSize = left.length + 4 + 74;
        // The first image's offset is 0.
        mpf.putInt(0).putInt(firstSize).putInt(0).putInt(0);
        // The TIFF header sits 10 bytes into the file (2 SOI + 2 marker + 2 length + 4 "MPF\0"),
        // so the right image at firstSize lies at firstSize - 10 from it.
        mpf.putInt(0).putInt(right.length).putInt(firstSize - 10).putInt(0); // offset from the TIFF header
        byte[] first = withSegment(left, 0xFFE2, mpf.array());
        return ByteBuffer.allocate(first.length + right.length).put(first).put(right).array();
    }

    static Uri write(File folder, String name, byte[] data) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }
}
