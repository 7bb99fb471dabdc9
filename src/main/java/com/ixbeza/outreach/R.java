package com.ixbeza.outreach;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_round = 0x7f010001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int service_desc = 0x7f020001;
        public static int service_name = 0x7f020002;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }
}
