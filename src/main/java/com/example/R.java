package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_orange = 2131099682;

    public static int card_border = 2131099697;

    public static int dark_teal = 2131099709;

    public static int deep_navy_admin = 2131099710;

    public static int light_background = 2131099721;

    public static int primary_teal = 2131099740;

    public static int primary_text = 2131099741;

    public static int secondary_text = 2131099748;

    public static int white = 2131099763;

    private color() {}
  }

  public static final class drawable {
    public static int cute_scooter_bunny_logo_1794655841710 = 2131230826;

    public static int ic_launcher_background = 2131230837;

    public static int ic_launcher_foreground = 2131230838;

    public static int quick_delivery_exact_logo_1791992953688 = 2131230855;

    public static int quick_delivery_logo = 2131230856;

    public static int quick_delivery_logo_1790946374482 = 2131230857;

    public static int quick_delivery_shield_emblem_1791992479604 = 2131230858;

    public static int quick_delivery_shield_logo_1791992443753 = 2131230859;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755038;

    public static int default_web_client_id = 2131755071;

    public static int firestore_database_id = 2131755089;

    public static int gcm_defaultSenderId = 2131755090;

    public static int google_api_key = 2131755094;

    public static int google_app_id = 2131755095;

    public static int google_crash_reporting_api_key = 2131755096;

    public static int google_storage_bucket = 2131755097;

    public static int project_id = 2131755164;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 2131820816;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    private xml() {}
  }
}
