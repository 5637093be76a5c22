package fi.selbenix.editions.reader.model;

/**
 * A width and height in pixels, kept as floats because page sizes come from the layout.
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override public String toString() {
        return "Size{" + width + "x" + height + "}";
    }
}
