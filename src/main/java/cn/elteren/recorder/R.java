package cn.elteren.recorder;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_mic = 2131034118;
        public static int mascot = 2131034119;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }
}
