package com.selrovik.wd2go.photoviewer.data;

import android.media.ExifInterface;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation a camera wrote into a JPEG's Exif block (APP1 segment, first IFD, tag
 * 0x0112).
 */
public class Exif {
    private static final int TAG_ORIENTATION = 0x0112;

    private Exif() {
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the photo upright; 0 for
     * anything that is no JPEG or has no orientation. Reads the stream no further than the Exif
     * block; the caller closes it.
     */
    public static int getOrientation(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        try {
            if (in.readUnsignedShort() != 0xFFD8) {
                return 0;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                // Past the start of the image data (SOS) no metadata follows.
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return 0;
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return 0;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                if (marker == 0xFFE1) {
                    int orientation = parseApp1(data);
                    if (orientation >= 0) {
                        return orientation;
                    }
                }
            }
        } catch (EOFException e) {
            return 0;
        }
    }

    /**
     * -1 when the segment is no Exif block or holds no orientation.
     */
    private static int parseApp1(byte[] d) {
        if (d.length < 14 || d[0] != 'E' || d[1] != 'x' || d[2] != 'i' || d[3] != 'f') {
            return -1;
        }
        final int tiff = 6;
        boolean little = d[tiff] == 'I';
        long ifd = tiff + read(d, tiff + 4, 4, little);
        if (ifd + 2 > d.length) {
            return -1;
        }
        int count = (int) read(d, (int) ifd, 2, little);
        for (int i = 0; i < count; i++) {
            int entry = (int) ifd + 2 + 12 * i;
            if (entry + 12 > d.length) {
                break;
            }
            if (read(d, entry, 2, little) == TAG_ORIENTATION) {
                switch ((int) read(d, entry + 8, 2, little)) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return -1;
    }

    private static long read(byte[] d, int offset, int length, boolean little) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int b = d[little ? offset + length - 1 - i : offset + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
