package com.caltavia.ttplugins.analyticsagents.firebase;

public final class R {
    private R() {}

    public static final class string {
        public static int firebase_database_url = 2131886303;
        public static int google_api_key = 2131886306;
        public static int google_app_id = 2131886307;
        public static int google_storage_bucket = 2131886309;

        private string() {}
    }
}
