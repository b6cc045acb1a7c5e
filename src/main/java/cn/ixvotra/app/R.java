package cn.ixvotra.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ixvotra_blue = 0x7f05003c;
        public static int ic_launcher_background = 0x7f050041;
    }

    public static final class drawable {
        private drawable() {}

        public static int qr_wechat = 0x7f070081;
        public static int qr_alipay = 0x7f070080;
        public static int ixvotra_launcher_icon = 0x7f07006a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_IXVOTRA = 0x7f0e010f;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }
}
