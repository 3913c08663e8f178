package org.elvenor.detection;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040015;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
    }
}
