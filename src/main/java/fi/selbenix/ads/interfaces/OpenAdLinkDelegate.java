/*
 * Lets the host decide what happens when an ad link is opened: onOpenAdLink receives the URL and
 * returns an Action. Action is sealed, so the four nested final classes are its only
 * implementations and a switch over them can be exhaustive. Each one is a singleton reached
 * through INSTANCE with a private constructor. equals accepts any object of the same class and
 * hashCode returns a fixed constant, so equality and hashing agree. toString gives the simple
 * class name.
 */
package fi.selbenix.ads.interfaces;

public interface OpenAdLinkDelegate {
    /**
     * Only the four classes nested here may implement this interface.
     */
    sealed interface Action {
        public final class ExternalBrowser implements Action {
            public static final ExternalBrowser INSTANCE = new ExternalBrowser();

            private ExternalBrowser() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                return o instanceof ExternalBrowser;
            }

            @Override
            public int hashCode() {
                // A constant hash, which stays consistent with equals because every
                // ExternalBrowser compares equal.
                return -1779735076;
            }

            @Override
            public String toString() {
                return "ExternalBrowser";
            }
        }

        public final class InAppBrowser implements Action {
            public static final InAppBrowser INSTANCE = new InAppBrowser();

            private InAppBrowser() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                return o instanceof InAppBrowser;
            }

            @Override
            public int hashCode() {
                // A constant hash, which stays consistent with equals because every InAppBrowser
                // compares equal.
                return -151111635;
            }

            @Override
            public String toString() {
                return "InAppBrowser";
            }
        }

        public final class Ignore implements Action {
            public static final Ignore INSTANCE = new Ignore();

            private Ignore() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                return o instanceof Ignore;
            }

            @Override
            public int hashCode() {
                // A constant hash, which stays consistent with equals because every Ignore
                // compares equal.
                return 1764508147;
            }

            @Override
            public String toString() {
                return "Ignore";
            }
        }

        public final class HandledByHost implements Action {
            public static final HandledByHost INSTANCE = new HandledByHost();

            private HandledByHost() {
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                return o instanceof HandledByHost;
            }

            @Override
            public int hashCode() {
                // A constant hash, which stays consistent with equals because every HandledByHost
                // compares equal.
                return 6380986;
            }

            @Override
            public String toString() {
                return "HandledByHost";
            }
        }
    }

    /**
     * Called with the link URL; the returned Action tells the caller how to handle the link.
     */
    Action onOpenAdLink(String url);
}
