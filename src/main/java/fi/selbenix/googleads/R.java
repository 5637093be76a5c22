package fi.selbenix.googleads;

public final class R {
    private R() {
    }
}
