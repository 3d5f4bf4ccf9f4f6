package dev.ralnenex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int elephant_background = 2130837504;
        public static int elephant_foreground = 2130837505;
        public static int elephant_monochrome = 2130837506;
        public static int sharing_mark = 2130837507;

        private drawable() {}
    }

    public static final class color {
        public static int window_background = 2130771978;
        public static int surface = 2130771976;
        public static int line = 2130771973;
        public static int hover = 2130771972;
        public static int pressed = 2130771975;
        public static int focus = 2130771971;
        public static int brand_signal = 2130771968;
        public static int brand_signal_ink = 2130771969;
        public static int muted = 2130771974;
        public static int warning = 2130771977;
        public static int content_ink = 2130771970;

        private color() {}
    }

    public static final class mipmap {
        public static int elephant = 2130903040;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131099648;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2130968626;
        public static int activation_intro = 2130968591;
        public static int activation_preparing = 2130968601;
        public static int activation_code_wait = 2130968577;
        public static int activation_code_wait_slow = 2130968578;
        public static int activation_conn_title = 2130968580;
        public static int activation_conn_body = 2130968579;
        public static int activation_fail_title = 2130968590;
        public static int activation_fail_body = 2130968587;
        public static int activation_fail_device_body = 2130968588;
        public static int activation_fail_isolated_body = 2130968589;
        public static int activation_isolated_title = 2130968593;
        public static int activation_isolated_body = 2130968592;
        public static int activation_scan_button = 2130968610;
        public static int activation_rescan_title = 2130968605;
        public static int activation_rescan_body = 2130968604;
        public static int activation_cancel = 2130968576;
        public static int activation_scan_title = 2130968611;
        public static int activation_scan_body = 2130968609;
        public static int activation_restore_title = 2130968607;
        public static int activation_restore_body = 2130968606;
        public static int activation_ok_title = 2130968597;
        public static int activation_ok_body = 2130968596;
        public static int activation_login_required = 2130968594;
        public static int activation_not_starting = 2130968595;
        public static int activation_requires_update = 2130968603;
        public static int activation_upgrade_failed = 2130968624;
        public static int activation_tap_seven = 2130968621;
        public static int activation_open_wireless = 2130968600;
        public static int activation_scan_again = 2130968608;
        public static int activation_title = 2130968622;
        public static int activation_open_developer = 2130968598;
        public static int activation_open_usb_settings = 2130968599;
        public static int activation_system_wireless = 2130968620;
        public static int activation_system_developer = 2130968618;
        public static int activation_system_pair = 2130968619;
        public static int activation_system_allow = 2130968616;
        public static int activation_system_about = 2130968615;
        public static int activation_system_build = 2130968617;
        public static int activation_step1 = 2130968612;
        public static int activation_step2 = 2130968613;
        public static int activation_step3_scan = 2130968614;
        public static int activation_explain1 = 2130968583;
        public static int activation_explain1_xiaomi = 2130968584;
        public static int activation_explain2 = 2130968585;
        public static int activation_explain3 = 2130968586;
        public static int activation_done1 = 2130968581;
        public static int activation_done2 = 2130968582;
        public static int activation_title_phone = 2130968623;
        public static int activation_usb_tip = 2130968625;
        public static int activation_recovery_channel = 2130968602;
        public static int update_view_action = 2130968627;

        private string() {}
    }
}
