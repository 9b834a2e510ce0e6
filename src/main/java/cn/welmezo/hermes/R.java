package cn.welmezo.hermes;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int transparent = 0x7f050305;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070090;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Hermes = 0x7f100227;
    }
}
