package fi.selbenix.editions.reader.editions.compose.layouts;

public final class LayoutUtils {

    public static final LayoutUtils INSTANCE = new LayoutUtils();

    private LayoutUtils() {}

    // Width is packed in the upper 32 bits, height in the lower 32 bits
    public final boolean isPortrait_ozmzZPI(long packedWidthHeight) {
        int width = (int) (packedWidthHeight >> 32);
        int height = (int) (packedWidthHeight & 0xffffffffL);
        // A square counts as portrait. Example: 0x0000040000000300 gives width 1024 and height
        // 768, so the result is false.
        return width <= height;
    }
}
