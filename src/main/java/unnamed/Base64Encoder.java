/*
 * Turns each group of three input bytes into four characters looked up in the 64-character table,
 * six bits per character; a last group of one or two bytes is filled with zero bits and the
 * missing characters become '='.
 */
package unnamed;

/**
 * Base64 as in RFC 2045: the standard alphabet, '=' padding and no line breaks.
 */
public final class Base64Encoder {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xff) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xff) : 0;
            out.append(ALPHABET[b0 >> 2]);
            out.append(ALPHABET[((b0 & 3) << 4) | (b1 >> 4)]);
            // With one byte left, b1 and b2 are zero, so a single 0x4D encodes as "TQ=="; with two
            // bytes left only the fourth character is '='.
            out.append(i + 1 < data.length ? ALPHABET[((b1 & 15) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < data.length ? ALPHABET[b2 & 63] : '=');
        }
        return out.toString();
    }
}
