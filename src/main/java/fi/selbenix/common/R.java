package fi.selbenix.common;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int richieCommonCustomTabSecondaryToolbarColor = 0x7f0603f6;
        public static int richieCommonCustomTabToolbarColor = 0x7f0603f7;

    }
    public static final class dimen {
        private dimen() {}

        public static int richie_alert_font_size = 0x7f07042c;
        public static int richie_alert_padding = 0x7f07042d;

    }
    public static final class id {
        private id() {}

        public static int tab_fragment_container = 0x7f0a03af;

    }
    public static final class layout {
        private layout() {}

        public static int richie_tab_fragment = 0x7f0d00ed;

    }
    public static final class string {
        private string() {}

        public static int richie_http_event_device_type = 0x7f12022f;
        public static int richiecommon_device_type = 0x7f120230;
        public static int ui_richie_no_internet_connection = 0x7f1202a1;

    }
}
