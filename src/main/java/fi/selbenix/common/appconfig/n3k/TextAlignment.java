/*
 * Names four text alignments read from JSON as "left", "center", "right" and "justified", and
 * translates each into an Android justification mode, a Layout.Alignment and a TextSide.
 */
package fi.selbenix.common.appconfig.n3k;

import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextAlignment {
    @SerializedName("left") LEFT,
    @SerializedName("center") CENTER,
    @SerializedName("right") RIGHT,
    @SerializedName("justified") JUSTIFIED;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries<TextAlignment> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TextAlignment> getEntries() {
        return ENTRIES;
    }

    /**
     * Only JUSTIFIED spreads words across the line.
     */
    public final int getJustificationMode() {
        switch(this) {
            case LEFT:
            case CENTER:
            case RIGHT:
                return Layout.JUSTIFICATION_MODE_NONE;
            case JUSTIFIED:
                return Layout.JUSTIFICATION_MODE_INTER_WORD;
            default:
                // Reached only if a constant is added without a case here; the same holds in the
                // switches below.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph's text direction, so in right-to-left
     * text LEFT aligns to the right edge; JUSTIFIED uses ALIGN_NORMAL, which places its last,
     * unstretched line at the normal side.
     */
    public final Layout.Alignment getLayoutAlignment() {
        switch(this) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case JUSTIFIED:
                return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * JUSTIFIED maps to the center side here, not the left side that its layout alignment uses.
     */
    public final TextSide getSide() {
        switch(this) {
            case LEFT:
                return TextSide.LEFT;
            case CENTER:
            case JUSTIFIED:
                return TextSide.CENTER;
            case RIGHT:
                return TextSide.RIGHT;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
