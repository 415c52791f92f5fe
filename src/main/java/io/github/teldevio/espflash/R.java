package io.github.teldevio.espflash;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int cardoso_logo = 0x7f070057;
    }

    public static final class id {

        private id() {}

        public static int webView = 0x7f0800af;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0c001c;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction_rules = 0x7f0f0000;
        public static int device_filter = 0x7f0f0001;
    }
}
