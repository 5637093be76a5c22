package fi.selbenix.blueconicanalytics;

/**
 * Wrapper class for Android style resources.
 */
public final class R {
    // No need for public constructor since this class is never initialized.
    private R() {
    }
}
