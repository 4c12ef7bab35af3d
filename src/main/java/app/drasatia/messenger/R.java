package app.drasatia.messenger;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099705;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230818;
        public static int ic_launcher_foreground = 2131230819;
        public static int splash = 2131230834;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 2131296451;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int capacitor_bridge_layout_main = 2131492894;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class plurals {
        public static int mesh_peers = 2131623936;

        private plurals() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int bio_enroll_title = 2131689501;
        public static int bio_unlock_title = 2131689502;
        public static int bio_use_pin = 2131689503;
        public static int custom_url_scheme = 2131689512;
        public static int mesh_searching = 2131689524;
        public static int mesh_status = 2131689525;
        public static int mesh_status_inbox = 2131689526;
        public static int mesh_stop = 2131689527;
        public static int notif_channel_mesh = 2131689529;
        public static int notif_channel_mesh_desc = 2131689530;
        public static int notif_channel_messages = 2131689531;
        public static int notif_channel_messages_desc = 2131689532;
        public static int notif_new_message = 2131689533;
        public static int notif_open_to_read = 2131689534;
        public static int package_name = 2131689535;
        public static int title_activity_main = 2131689538;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
