/*
 * Converts between hex text and bytes, two characters per byte.
 */
package fi.selbenix.editions.reader.util;

/**
 * Hex text to bytes and back, as keys and IVs are passed around.
 */
public final class StringUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex string has an odd length");
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Character.digit accepts upper and lower case, so "0A" and "0a" both give byte 10;
            // any other character is rejected.
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string");
            }
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf drops the sign extension of the shift: byte -1 gives 15 for both
            // halves, "ff". Output is always lower case.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
