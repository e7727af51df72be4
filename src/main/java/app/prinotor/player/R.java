package app.prinotor.player;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int title_activity_main = 2131755101;
        public static int package_name = 2131755098;
        public static int custom_url_scheme = 2131755044;
        public static int app_name = 2131755036;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2131951617;
        public static int config = 2131951616;
    }

    public static final class drawable {
        private drawable() { }

        public static int splash = 2131230914;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int banner = 2131230800;
    }

    public static final class color {
        private color() { }

        public static int ic_launcher_background = 2131099711;
        public static int sb_background = 2131099736;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class style {
        private style() { }

        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int AppTheme = 2131820549;
    }
}
