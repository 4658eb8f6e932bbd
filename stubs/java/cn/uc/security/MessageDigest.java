// Stand-in for the "M9" codec library (cn.uc.security), which no registry serves. This is the stand-in's own
// reversible scheme, shared by the app and the stand-in server; it is not the real library's algorithm.
package cn.uc.security;

/**
 * Layout of an encoded buffer: an 8-byte header, the payload, a 2-byte trailer.
 * <ul>
 * <li>header: 'M', '9', platform id, 0, payload length (4 bytes, big-endian)</li>
 * <li>payload: the data XORed with a keystream made from the key</li>
 * <li>trailer: the 16-bit sum of the plain payload bytes (big-endian)</li>
 * </ul>
 * Decoding works in place, so the plain payload is then {@code buf[8 .. buf.length - 2)}.
 */
public final class MessageDigest {

    private static final int HEADER_SIZE = 8;
    private static final int TRAILER_SIZE = 2;

    private MessageDigest() {
    }

    public static byte[] m9Encode(int platformId, byte[] buf, int[] key) {
        int length = buf.length;
        byte[] out = new byte[HEADER_SIZE + length + TRAILER_SIZE];
        out[0] = 'M';
        out[1] = '9';
        out[2] = (byte) platformId;
        out[3] = 0;
        out[4] = (byte) (length >>> 24);
        out[5] = (byte) (length >>> 16);
        out[6] = (byte) (length >>> 8);
        out[7] = (byte) length;
        System.arraycopy(buf, 0, out, HEADER_SIZE, length);
        int sum = checksum(out, HEADER_SIZE, length);
        out[HEADER_SIZE + length] = (byte) (sum >>> 8);
        out[HEADER_SIZE + length + 1] = (byte) sum;
        xorKeystream(out, HEADER_SIZE, length, key);
        return out;
    }

    /**
     * Decodes the payload of buf in place; the header and trailer stay as they are. Returns false,
     * leaving buf untouched, when buf is no encoded buffer, and false when the decoded payload does
     * not match the trailer's checksum.
     */
    public static boolean m9Decode(byte[] buf, int[] key) {
        if (buf == null || buf.length < HEADER_SIZE + TRAILER_SIZE || buf[0] != 'M' || buf[1] != '9') {
            return false;
        }
        int length = ((buf[4] & 0xFF) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
        if (length != buf.length - HEADER_SIZE - TRAILER_SIZE) {
            return false;
        }
        xorKeystream(buf, HEADER_SIZE, length, key);
        int sum = ((buf[HEADER_SIZE + length] & 0xFF) << 8) | (buf[HEADER_SIZE + length + 1] & 0xFF);
        return sum == checksum(buf, HEADER_SIZE, length);
    }

    private static int checksum(byte[] buf, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buf[offset + i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /** XORs with a keystream from a linear congruential generator seeded by the key; applying it twice restores the data. */
    private static void xorKeystream(byte[] buf, int offset, int length, int[] key) {
        int state = 0x6D39A5C3;
        for (int k : key) {
            state = (state ^ k) * 0x01000193;
        }
        for (int i = 0; i < length; i++) {
            state = state * 1103515245 + 12345;
            buf[offset + i] ^= (byte) (state >>> 16);
        }
    }
}
