package fi.selbenix.ads;

public final class R
{
    private R()
    {

    }

    public static final class drawable
    {
        private drawable()
        {

        }

        public static int default_dot = 2131230991;
        public static int selected_dot = 2131231226;
        public static int tab_pager_selector = 2131231228;
    }
}
