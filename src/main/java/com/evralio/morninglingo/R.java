package com.evralio.morninglingo;

public final class R {
    public static final class color {
        public static int icon_bg = 0x7f010000;
        private color() {}
    }
    public static final class drawable {
        public static int ic_alarm = 0x7f020000;
        public static int ic_logo_1 = 0x7f020001;
        public static int ic_logo_2 = 0x7f020002;
        public static int ic_logo_3 = 0x7f020003;
        public static int ic_logo_4 = 0x7f020004;
        public static int ic_logo_5 = 0x7f020005;
        public static int ic_logo_6 = 0x7f020006;
        public static int widget_bg = 0x7f020007;
        private drawable() {}
    }
    public static final class id {
        public static int widget_root = 0x7f030002;
        public static int widget_greeting = 0x7f030001;
        public static int widget_time = 0x7f030004;
        public static int widget_sub = 0x7f030003;
        public static int widget_extra = 0x7f030000;
        private id() {}
    }
    public static final class layout {
        public static int widget_large = 0x7f040000;
        public static int widget_small = 0x7f040001;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f060000;
        private string() {}
    }
    public static final class xml {
        public static int widget_large_info = 0x7f070000;
        public static int widget_small_info = 0x7f070001;
        private xml() {}
    }
    private R() {}
}
