/*
 * Supports UUID text handling: one helper rejects a string lacking a hyphen at a given index, and
 * the other writes the low bytes of a long as lower-case hex pairs.
 */
package kotlin.uuid;

import kotlin.text.HexExtensionsKt;

public abstract class UuidKt {
    public static final void _access$checkHyphenAt(int index, String uuidString) {
        if (uuidString.charAt(index) != '-') {
            String message = "Expected '-' (hyphen) at index " + index + ", but was '"
                    + uuidString.charAt(index) + '\'';
            throw new IllegalArgumentException(message);
        }
    }

    // Writes the lowest `count` bytes of `value` as lower-case hex digits, filling dst backwards
    // from dstOffset + count * 2.
    public static final void _access$formatBytesInto(long value, byte[] dst, int dstOffset, int count) {
        int destIndex = count * 2 + dstOffset;
        for (int byteIndex = 0; byteIndex < count; byteIndex++) {
            // Each table entry packs two digit characters: its high byte goes to the earlier slot
            // and its low byte to the later one.
            int hexDigits = HexExtensionsKt.BYTE_TO_LOWER_CASE_HEX_DIGITS[(int) (0xffL & value)];
            dst[destIndex - 1] = (byte) hexDigits;
            destIndex -= 2;
            dst[destIndex] = (byte) (hexDigits >> 8);
            value >>= 8;
        }
    }
}
