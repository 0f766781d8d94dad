package com.garteren.navigation.navigationbackendlib;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131623942;
        public static final int AppTheme = 2131623943;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131558441;
        public static final int common_google_play_services_unknown_issue = 2131558443;
        public static final int default_web_client_id = 2131558470;
        public static final int fcm_fallback_notification_channel_label = 2131559045;
        public static final int firebase_database_url = 2131559046;
        public static final int gcm_defaultSenderId = 2131559047;
        public static final int google_api_key = 2131559191;
        public static final int google_app_id = 2131559192;
        public static final int google_crash_reporting_api_key = 2131559193;
        public static final int google_storage_bucket = 2131559194;
        public static final int project_id = 2131559554;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131296260;
    }

    public static final class id {
        private id() {}

        public static final int center = 2131230994;
        public static final int none = 2131231227;
        public static final int normal = 2131231228;
        public static final int progressBar = 2131231315;
        public static final int radio = 2131231323;
        public static final int standard = 2131231391;
        public static final int text = 2131231415;
        public static final int text2 = 2131231416;
        public static final int wrap_content = 2131231476;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131165510;
    }
}
