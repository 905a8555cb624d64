package de.seltetia.team;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int panel = 2131099727;
        public static int plum = 2131099728;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230836;
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_launcher_monochrome = 2131230838;
        public static int ic_logo = 2131230839;
        public static int ic_stat_seltetia = 2131230840;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int gcm_defaultSenderId = 2131689543;
        public static int google_api_key = 2131689547;
        public static int google_app_id = 2131689548;
        public static int google_crash_reporting_api_key = 2131689549;
        public static int google_storage_bucket = 2131689550;
        public static int project_id = 2131689621;
    }

    public static final class style {
        private style() {}

        public static int Theme_SeltetiaTeam = 2131755278;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
