package fi.selbenix.booklibraryui;

/**
 * Each concrete kind is a final class with a private constructor, so its INSTANCE is the only
 * object of that class. It can be compared by reference or with equals.
 */
public interface BookType {
    final class Audio implements BookType {
        public static final Audio INSTANCE = new Audio();
        private Audio() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Any other object of this class would pass instanceof too, but the private
            // constructor allows none, so this equality matches identity.
            if (!(o instanceof Audio)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A fixed hash keeps equal instances consistent, and each kind uses a different
            // constant.
            return -1354532194;
        }

        @Override
        public String toString() {
            return "Audio";
        }
    }

    /**
     * Text covers Edition, Epub and Epub3, but Companion also implements Text, so a Text value is
     * not limited to those three.
     */
    interface Text extends BookType {
        // Qualified access: the simple name would resolve to this field itself
        Companion Companion = BookType.Text.Companion.$$INSTANCE;

        /**
         * Companion keeps Object's equals and hashCode and compares by reference. Its only
         * instance is $$INSTANCE.
         */
        final class Companion implements Text {
            static final Companion $$INSTANCE = new Companion();
            private Companion() {}
        }

        final class Edition implements Text {
            public static final Edition INSTANCE = new Edition();
            private Edition() {}

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Edition)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return -422652395;
            }

            @Override
            public String toString() {
                return "Edition";
            }
        }

        final class Epub implements Text {
            public static final Epub INSTANCE = new Epub();
            private Epub() {}

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Epub)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return -906398847;
            }

            @Override
            public String toString() {
                return "Epub";
            }
        }

        final class Epub3 implements Text {
            public static final Epub3 INSTANCE = new Epub3();
            private Epub3() {}

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Epub3)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return 1966406866;
            }

            @Override
            public String toString() {
                return "Epub3";
            }
        }

    }

}
