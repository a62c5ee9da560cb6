package com.zalvizo.panosphere.io;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MPOParser {

    /* JPEG markers used in this parser */
    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP2 = 0xFFE2;
    private static final int MARKER_SOS = 0xFFDA;

    private final static String MPO_BEGIN = "MPF";

    public static List<byte[]> getImageData(InputStream inputStream) throws Exception {
        List<byte[]> images = new ArrayList<>(2);
        int imgCount = 0;
        byte[] data = readAllBytes(inputStream);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int marker = readUnsignedShort(buffer);
        if (marker != MARKER_SOI) {
            Log.d("MPOParser", "MARKER_SOI=" + Integer.toString(MARKER_SOI, 16) + ", found: " + Integer.toString(marker, 16));
            throw new Exception("SOI marker missing");
        }

        while (buffer.hasRemaining()) {
            marker = readUnsignedShort(buffer);
            // The image data follows the start of scan, so no MPF segment comes after it.
            if (marker == MARKER_SOS) {
                break;
            }
            int length = readUnsignedShort(buffer);
            Log.d("MPOParser", "MARKER=" + Integer.toString(marker, 16));
            Log.d("MPOParser", "POSITION=" + Integer.toString(buffer.position()));
            Log.d("MPOParser", "length=" + Integer.toString(length));
            if (marker == MARKER_APP2) {
                String namespace = readString(buffer, 4);
                length -= 4;
                Log.d("MPOParser", "MARKER_APP2=" + namespace);
                if (namespace.equals(MPO_BEGIN+'\u0000')) {
                    Log.d("MPOParser", "Found MPF");
                    int mark = buffer.position();
                    int type = buffer.getInt();
                    boolean littleEndian = type == 1229531648L;  //Little
                    buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int offset = buffer.getInt();
                    ((Buffer) buffer).position(mark + offset);

                    int count = readUnsignedShort(buffer);
                    for (int i = 0; i < count; i++) {
                        int tag = readUnsignedShort(buffer);
                        int fieldType = readUnsignedShort(buffer);
                        int fieldLength = buffer.getInt();
                        int value;
                        switch (tag) {
                            case 0xB000: //VERSION
                                String ver = readString(buffer, 4); //VERSION
                                break;
                            case 0xB001: //NUMBER_OF_IMAGE
                                imgCount = buffer.getInt();
                                break;
                            case 0xB002: //MP_ENTRY
                                value = buffer.getInt();
                                break;
                            case 0xB003: //IMAGE_UID_LIST
                                value = buffer.getInt();
                                break;
                            case 0xB004: //TOTAL_NUMBER_OF_CAPTURED_FRAMES
                                value = buffer.getInt();
                                break;
                        }
                    }

                    int nextOffset = buffer.getInt();
                    for (int i = 0; i < imgCount; i++) {
                        int attr = buffer.getInt();
                        int size = buffer.getInt();
                        int imgOffset = buffer.getInt();
                        int dep1 = readUnsignedShort(buffer);
                        int dep2 = readUnsignedShort(buffer);
                        Log.d("MPOParser", "Found image, size = " + Integer.toString(size));

                        int imageStart = i == 0 ? 0 : imgOffset + mark;
                        if (size < 0 || imageStart < 0 || size > data.length - imageStart) {
                            throw new Exception("Invalid MP entry: offset=" + imageStart + ", size=" + size);
                        }

                        int endOfTagPosition = buffer.position();
                        ((Buffer) buffer).position(imageStart);
                        byte[] img = new byte[size];
                        buffer.get(img);
                        images.add(img);
                        ((Buffer) buffer).position(endOfTagPosition);
                    }
                    return images;
                }
            }
            skipBytes(buffer, length-2);


        }
        return images;
    }

    private static String readString(ByteBuffer buffer, int length) {
        byte[] str = new byte[length];
        buffer.get(str);
        return new String(str);
    }

    private static int readUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    private static void skipBytes(ByteBuffer buffer, int count) {
        ((Buffer) buffer).position(buffer.position() + count);
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[2048];

        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, read);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
