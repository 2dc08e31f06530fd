package ch.velnero.checker;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130968576;
        public static int app_icon_v11 = 2130968577;
        public static int app_icon_v12 = 2130968578;
        public static int brand_logo_v12 = 2130968579;
    }

    public static final class style {
        private style() {}

        public static int Theme_VelneroCheck = 2131296265;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131427328;
        public static int data_extraction_rules = 2131427329;
        public static int file_paths = 2131427330;
    }
}
