package fi.selbenix.booklibraryui.epub3;

import org.readium.r2.shared.publication.Locator;

public final class SyncedPositionControllerKt {
    /**
     * Total progression as a percentage, so 0.42 gives 42.0. A null locator, null locations or
     * null total progression gives 0.0.
     */
    static final double getTotalProgressionPercent(Locator locator) {
        Double totalProgression;
        Locator.Locations locations = locator != null ? locator.getLocations() : null;
        double progression = 0.0d;
        if (locations != null && (totalProgression = locations.getTotalProgression()) != null) {
            progression = totalProgression.doubleValue();
        }
        return progression * 100.0d;
    }
}
