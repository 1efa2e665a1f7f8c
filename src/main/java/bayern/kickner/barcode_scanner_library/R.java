package bayern.kickner.barcode_scanner_library;

public final class R {

    public static final class drawable {
        public static final int flashlight_off_24 = 2131230908;
        public static final int flashlight_on_24 = 2131230909;
        public static final int ic_baseline_cancel_24 = 2131230928;
        public static final int rounded_button_scanner_v2 = 2131231145;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_barcode_scanner = 2131492892;
        public static final int camera_dialog_layout = 2131492904;
        public static final int camera_dialog_layout_2 = 2131492905;

        private layout() {
        }
    }

    public static final class id {
        public static final int btn = 2131296377;
        public static final int btnTorch = 2131296408;
        public static final int fab = 2131296689;
        public static final int fabTorch = 2131296693;
        public static final int headline = 2131296782;
        public static final int tvHeadline = 2131297401;
        public static final int tvMsg = 2131297413;
        public static final int viewFinder = 2131297528;

        private id() {
        }
    }

    private R() {
    }
}
