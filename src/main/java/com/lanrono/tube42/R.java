package com.lanrono.tube42;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int explore_categories = 2130771969;

    public static int quality_entries = 2130771970;

    public static int quality_values = 2130771971;
  }

  public static final class color {
    private color() {}

    public static int accent = 2130903040;

    public static int bg = 2130903043;

    public static int divider = 2130903044;

    public static int hint = 2130903053;

    public static int nav_text = 2130903054;

    public static int rail_bg = 2130903059;

    public static int search_bg = 2130903060;

    public static int stroke = 2130903062;

    public static int text = 2130903063;

    public static int text_dim = 2130903064;
  }

  public static final class drawable {
    private drawable() {}

    public static int atl_logo = 2131034112;

    public static int badge_duration = 2131034113;

    public static int badge_live = 2131034114;

    public static int bg_button = 2131034115;

    public static int bg_card = 2131034116;

    public static int bg_error = 2131034117;

    public static int bg_hint = 2131034118;

    public static int bg_nav = 2131034119;

    public static int bg_search = 2131034120;

    public static int bg_text_button = 2131034121;

    public static int bg_topbar = 2131034122;

    public static int list_selector = 2131034202;

    public static int thumb_placeholder = 2131034215;
  }

  public static final class id {
    private id() {}

    public static int btn_external = 2131165228;

    public static int btn_retry = 2131165229;

    public static int btn_search = 2131165230;

    public static int duration = 2131165235;

    public static int error_box = 2131165237;

    public static int error_text = 2131165238;

    public static int explore_grid = 2131165288;

    public static int explore_panel = 2131165289;

    public static int feedback_contact = 2131165290;

    public static int feedback_copy = 2131165291;

    public static int feedback_kind = 2131165292;

    public static int feedback_message = 2131165293;

    public static int feedback_other = 2131165294;

    public static int feedback_problem = 2131165295;

    public static int feedback_send = 2131165296;

    public static int feedback_status = 2131165297;

    public static int feedback_suggestion = 2131165298;

    public static int hint = 2131165304;

    public static int list = 2131165313;

    public static int loading = 2131165314;

    public static int meta = 2131165317;

    public static int more = 2131165318;

    public static int nav_explore = 2131165319;

    public static int nav_feedback = 2131165320;

    public static int nav_history = 2131165321;

    public static int nav_home = 2131165322;

    public static int nav_settings = 2131165323;

    public static int nav_shorts = 2131165324;

    public static int player_view = 2131165333;

    public static int progress = 2131165335;

    public static int quality = 2131165336;

    public static int search = 2131165339;

    public static int status = 2131165341;

    public static int status_box = 2131165343;

    public static int status_text = 2131165344;

    public static int subtitle = 2131165345;

    public static int thumb = 2131165363;

    public static int title = 2131165365;

    public static int top_bar = 2131165366;
  }

  public static final class layout {
    private layout() {}

    public static int activity_feedback = 2131296256;

    public static int activity_main = 2131296257;

    public static int activity_player = 2131296258;

    public static int row_more = 2131296286;

    public static int row_video = 2131296287;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int about = 2131492864;

    public static int about_text = 2131492865;

    public static int app_name = 2131492866;

    public static int audio_48k = 2131492867;

    public static int audio_auto = 2131492868;

    public static int audio_hq = 2131492869;

    public static int brand_line = 2131492870;

    public static int brand_sites = 2131492871;

    public static int category_app = 2131492872;

    public static int category_brand = 2131492873;

    public static int category_playback = 2131492874;

    public static int clear = 2131492875;

    public static int clear_history = 2131492876;

    public static int clear_history_confirm = 2131492877;

    public static int clear_history_summary = 2131492878;

    public static int copy_link = 2131492879;

    public static int err_decode = 2131492880;

    public static int err_http = 2131492881;

    public static int err_network = 2131492882;

    public static int err_offline = 2131492883;

    public static int err_play = 2131492884;

    public static int err_player_init = 2131492885;

    public static int err_search = 2131492886;

    public static int err_stream = 2131492887;

    public static int error_prefix = 2131492888;

    public static int explore_hint = 2131492942;

    public static int explore_title = 2131492943;

    public static int external_player = 2131492944;

    public static int fallback_360 = 2131492945;

    public static int feedback_contact = 2131492946;

    public static int feedback_contact_hint = 2131492947;

    public static int feedback_copied = 2131492948;

    public static int feedback_copy = 2131492949;

    public static int feedback_copy_failed = 2131492950;

    public static int feedback_empty = 2131492951;

    public static int feedback_fail = 2131492952;

    public static int feedback_intro = 2131492953;

    public static int feedback_kind = 2131492954;

    public static int feedback_message = 2131492955;

    public static int feedback_message_hint = 2131492956;

    public static int feedback_not_configured = 2131492957;

    public static int feedback_offline = 2131492958;

    public static int feedback_ok = 2131492959;

    public static int feedback_other = 2131492960;

    public static int feedback_privacy = 2131492961;

    public static int feedback_problem = 2131492962;

    public static int feedback_send = 2131492963;

    public static int feedback_sending = 2131492964;

    public static int feedback_suggestion = 2131492965;

    public static int feedback_summary = 2131492966;

    public static int feedback_title = 2131492967;

    public static int history_cleared = 2131492968;

    public static int history_empty = 2131492969;

    public static int history_title = 2131492970;

    public static int home_empty = 2131492971;

    public static int invalid_link = 2131492972;

    public static int link = 2131492973;

    public static int link_copied = 2131492974;

    public static int live = 2131492975;

    public static int load_more = 2131492976;

    public static int loading = 2131492977;

    public static int menu_audio_value = 2131492978;

    public static int menu_quality_value = 2131492979;

    public static int nav_explore = 2131492980;

    public static int nav_feedback = 2131492981;

    public static int nav_history = 2131492982;

    public static int nav_home = 2131492983;

    public static int nav_shorts = 2131492984;

    public static int no_browser = 2131492985;

    public static int no_channel = 2131492986;

    public static int no_external = 2131492987;

    public static int no_results = 2131492988;

    public static int open = 2131492989;

    public static int open_link = 2131492990;

    public static int open_youtube = 2131492991;

    public static int playback_ended = 2131492992;

    public static int player_hint = 2131492993;

    public static int player_hint_shorts = 2131492994;

    public static int player_menu = 2131492995;

    public static int quality_1080 = 2131492996;

    public static int quality_360 = 2131492997;

    public static int quality_720 = 2131492998;

    public static int quality_heavy = 2131492999;

    public static int quality_title = 2131493000;

    public static int refresh_home = 2131493001;

    public static int refresh_stream = 2131493002;

    public static int retry = 2131493003;

    public static int search = 2131493004;

    public static int search_channel = 2131493005;

    public static int search_hint = 2131493006;

    public static int seek_back = 2131493007;

    public static int seek_forward = 2131493008;

    public static int settings = 2131493009;

    public static int share = 2131493010;

    public static int shorts_counter = 2131493011;

    public static int shorts_empty = 2131493012;

    public static int shorts_first = 2131493013;

    public static int shorts_last = 2131493014;

    public static int stream_preparing = 2131493016;

    public static int version = 2131493017;

    public static int watched_at = 2131493018;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131558400;

    public static int AppTheme_WithActionBar = 2131558401;

    public static int NavItem = 2131558434;

    public static int PlayerTheme = 2131558435;
  }

  public static final class xml {
    private xml() {}

    public static int preferences = 2131689472;
  }
}
