package org.pririlix;

/** Resource ids of the app. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class color {
        public static int icon_background = 0x7f050035;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int change_folder_short = 0x7f0d0025;
        public static int change_folder_long = 0x7f0d0024;
        private string() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f100000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_PririLix = 0x7f0e010a;
        public static int Theme_PririLix_Game = 0x7f0e010b;
        private style() {}
    }
}
