package de.fentelix.android.webdrive;

public final class R {
    public static final class array {
        public static final int authtype_options=0x7f060000;
        public static final int authtype_values=0x7f060001;
        public static final int connection_options=0x7f060002;
        public static final int connection_values=0x7f060003;
        public static final int loglevel_options=0x7f060004;
        public static final int loglevel_values=0x7f060005;
        public static final int rescan_options=0x7f060006;
        public static final int rescan_values=0x7f060007;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f070000;
    }
    public static final class drawable {
        public static final int context_icon=0x7f020000;
        public static final int gradient=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon_locale=0x7f020003;
        public static final int icon_service=0x7f020004;
        public static final int logo=0x7f020005;
        public static final int logo_off=0x7f020006;
        public static final int logo_on=0x7f020007;
        public static final int method_copy=0x7f020008;
        public static final int method_delete=0x7f020009;
        public static final int method_get=0x7f02000a;
        public static final int method_head=0x7f02000b;
        public static final int method_lock=0x7f02000c;
        public static final int method_mkcol=0x7f02000d;
        public static final int method_move=0x7f02000e;
        public static final int method_options=0x7f02000f;
        public static final int method_propfind=0x7f020010;
        public static final int method_proppatch=0x7f020011;
        public static final int method_put=0x7f020012;
        public static final int method_unknown=0x7f020013;
        public static final int method_unlock=0x7f020014;
        public static final int result_error=0x7f020015;
        public static final int result_ok=0x7f020016;
        public static final int start=0x7f020017;
        public static final int start_pressed=0x7f020018;
        public static final int stop=0x7f020019;
        public static final int stop_pressed=0x7f02001a;
        public static final int transparent=0x7f02001b;
        public static final int widget_background=0x7f02001c;
        public static final int widget_off=0x7f02001d;
        public static final int widget_on=0x7f02001e;
    }
    public static final class id {
        public static final int ImageView01=0x7f0b0009;
        public static final int LinearLayout01=0x7f0b0002;
        public static final int LinearLayout02=0x7f0b0003;
        public static final int LocaleToggleButton=0x7f0b000c;
        public static final int ScrollView01=0x7f0b000d;
        public static final int TextView01=0x7f0b000a;
        public static final int ToggleButton01=0x7f0b000b;
        public static final int action_clear=0x7f0b001c;
        public static final int action_filter=0x7f0b001b;
        public static final int action_help=0x7f0b001f;
        public static final int action_history=0x7f0b001d;
        public static final int action_preferences=0x7f0b001e;
        public static final int allActivities=0x7f0b001a;
        public static final int buttonStartStop=0x7f0b0012;
        public static final int filelist=0x7f0b0001;
        public static final int filelistTitle=0x7f0b0000;
        public static final int frame=0x7f0b0008;
        public static final int imageMethod=0x7f0b0004;
        public static final int imageResult=0x7f0b0005;
        public static final int imageViewLogo=0x7f0b000f;
        public static final int main=0x7f0b0017;
        public static final int onlyFileActivities=0x7f0b0019;
        public static final int sslNote=0x7f0b0016;
        public static final int textDavDriveVersion=0x7f0b0010;
        public static final int textInfo=0x7f0b0013;
        public static final int textResource=0x7f0b0006;
        public static final int textStartStop=0x7f0b0011;
        public static final int textTimestamp=0x7f0b0007;
        public static final int textUrl=0x7f0b0014;
        public static final int userPwInfo=0x7f0b0015;
        public static final int widget29=0x7f0b000e;
        public static final int widgetCanvas=0x7f0b0018;
    }
    public static final class layout {
        public static final int history=0x7f030000;
        public static final int history_row=0x7f030001;
        public static final int locale=0x7f030002;
        public static final int main=0x7f030003;
        public static final int widget_layout=0x7f030004;
    }
    public static final class menu {
        public static final int context_menu=0x7f0a0000;
        public static final int history_menu=0x7f0a0001;
        public static final int main_menu=0x7f0a0002;
    }
    public static final class raw {
        public static final int certs=0x7f050000;
        public static final int help=0x7f050001;
    }
    public static final class string {
        public static final int alert_message_error_service_not_started=0x7f080016;
        public static final int alert_message_open_no_activity=0x7f080026;
        public static final int alert_message_port_not_available=0x7f080028;
        public static final int alert_message_warning_network=0x7f080013;
        public static final int alert_title_error=0x7f080011;
        public static final int alert_title_warning=0x7f080012;
        public static final int app_name=0x7f080000;
        public static final int array_always=0x7f080059;
        public static final int array_basic=0x7f080056;
        public static final int array_digest=0x7f080057;
        public static final int array_never=0x7f080058;
        public static final int array_none=0x7f080055;
        public static final int checkBoxStartAutomatically=0x7f080004;
        public static final int code=0x7f080023;
        public static final int context_menu_allActivities=0x7f08001c;
        public static final int context_menu_fileActivities=0x7f08001b;
        public static final int context_title_allActivities=0x7f08001e;
        public static final int context_title_fileActivities=0x7f08001d;
        public static final int date=0x7f080025;
        public static final int dialog_info=0x7f080015;
        public static final int extracting=0x7f08000b;
        public static final int help_title=0x7f080017;
        public static final int locale_help_url=0x7f080027;
        public static final int locale_off=0x7f080019;
        public static final int locale_on=0x7f080018;
        public static final int menu_clear=0x7f08000f;
        public static final int menu_filter=0x7f080010;
        public static final int menu_help=0x7f08000e;
        public static final int menu_history=0x7f08000d;
        public static final int menu_preferences=0x7f08000c;
        public static final int message=0x7f080024;
        public static final int method=0x7f080021;
        public static final int notification_activity_preferencesSaved=0x7f080008;
        public static final int notification_service_startup=0x7f08000a;
        public static final int notification_service_switch=0x7f080009;
        public static final int ok=0x7f08001f;
        public static final int open_file=0x7f080020;
        public static final int pref_authtype_summary=0x7f08003a;
        public static final int pref_authtype_title=0x7f080039;
        public static final int pref_autostart_summary=0x7f08002c;
        public static final int pref_autostart_title=0x7f08002b;
        public static final int pref_connection_type_summary=0x7f080042;
        public static final int pref_connection_type_title=0x7f080041;
        public static final int pref_filesystem_root_summary=0x7f080030;
        public static final int pref_filesystem_root_title=0x7f08002f;
        public static final int pref_keep_screen_on_summary=0x7f08004e;
        public static final int pref_keep_screen_on_title=0x7f08004d;
        public static final int pref_keepalive_summary=0x7f080046;
        public static final int pref_keepalive_title=0x7f080045;
        public static final int pref_loglevel_summary=0x7f080054;
        public static final int pref_loglevel_title=0x7f080053;
        public static final int pref_options_additional_summary=0x7f080048;
        public static final int pref_options_additional_title=0x7f080047;
        public static final int pref_options_authentication_summary=0x7f080038;
        public static final int pref_options_authentication_title=0x7f080037;
        public static final int pref_options_connection_summary=0x7f080040;
        public static final int pref_options_connection_title=0x7f08003f;
        public static final int pref_options_debugging_summary=0x7f080052;
        public static final int pref_options_debugging_title=0x7f080051;
        public static final int pref_options_filesystem_summary=0x7f08002e;
        public static final int pref_options_filesystem_title=0x7f08002d;
        public static final int pref_options_startup_summary=0x7f08002a;
        public static final int pref_options_startup_title=0x7f080029;
        public static final int pref_password_summary=0x7f08003e;
        public static final int pref_password_title=0x7f08003d;
        public static final int pref_port_summary=0x7f080044;
        public static final int pref_port_title=0x7f080043;
        public static final int pref_readonly_summary=0x7f080034;
        public static final int pref_readonly_title=0x7f080033;
        public static final int pref_rescan_sd_summary=0x7f08004a;
        public static final int pref_rescan_sd_title=0x7f080049;
        public static final int pref_root_support_summary=0x7f080036;
        public static final int pref_root_support_title=0x7f080035;
        public static final int pref_show_notification_icon_summary=0x7f080050;
        public static final int pref_show_notification_icon_title=0x7f08004f;
        public static final int pref_use_saf_summary=0x7f080032;
        public static final int pref_use_saf_title=0x7f080031;
        public static final int pref_username_summary=0x7f08003c;
        public static final int pref_username_title=0x7f08003b;
        public static final int pref_windows_compat_summary=0x7f08004c;
        public static final int pref_windows_compat_title=0x7f08004b;
        public static final int resource=0x7f080022;
        public static final int set_preferences=0x7f080014;
        public static final int textInfo=0x7f080001;
        public static final int textSslNote=0x7f080003;
        public static final int textStart=0x7f080005;
        public static final int textStop=0x7f080006;
        public static final int textUserPwInfo=0x7f080002;
        public static final int textVersion=0x7f080007;
        public static final int textfilelistTitle=0x7f08001a;
    }
    public static final class style {
        public static final int AppActionBar=0x7f090001;
        public static final int AppTheme=0x7f090000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int widget_configuration=0x7f040001;
    }
}
