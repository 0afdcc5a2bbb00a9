package com.telnotro.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int accessibility_description = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_telnotro_e = 0x7f050008;
    }

    public static final class style {
        private style() {}

        public static int Theme_TelnoTro = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
