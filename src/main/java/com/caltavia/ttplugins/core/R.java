package com.caltavia.ttplugins.core;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131886120;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082692;

        private xml() {}
    }
}
