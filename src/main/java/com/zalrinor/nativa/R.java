package com.zalrinor.nativa;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int fondo = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int arranque = 0x7f020000;
        public static int splash = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
        public static int ic_maskable = 0x7f030001;
    }

    public static final class string {
        private string() {
        }

        public static int appName = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int Juego = 0x7f050000;
    }
}
