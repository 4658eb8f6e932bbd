/*
 * Compresses a string to gzip bytes in memory, for the gzip-encoded request bodies that
 * StatService and ErrorReporter send.
 */
package com.brivovia.gamecenter.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZIP {

    /**
     * Gzips the UTF-8 bytes of the string.
     */
    public static byte[] compressToByte(String str) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        try {
            gzipOut.write(str.getBytes("utf-8"));
        } finally {
            // Closing finishes the stream and writes the gzip trailer, so baos is read only after
            // this.
            gzipOut.close();
        }
        return baos.toByteArray();
    }
}
