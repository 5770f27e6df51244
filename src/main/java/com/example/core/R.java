package com.example.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static int quick_delivery_exact_logo_1791992953688 = 2131230855;

    public static int quick_delivery_logo = 2131230856;

    public static int quick_delivery_logo_1790946374482 = 2131230857;

    public static int quick_delivery_shield_emblem_1791992479604 = 2131230858;

    public static int quick_delivery_shield_logo_1791992443753 = 2131230859;

    private drawable() {}
  }

  public static final class font {
    public static int poppins = 2131296256;

    private font() {}
  }

  public static final class string {
    public static int firebase_application_id = 2131755084;

    public static int firebase_gcm_sender_id = 2131755085;

    public static int firebase_project_id = 2131755086;

    public static int firebase_storage_bucket = 2131755087;

    public static int firebase_web_client_id = 2131755088;

    public static int firestore_database_id = 2131755089;

    public static int profile_language_active_badge = 2131755159;

    public static int profile_language_change_btn = 2131755160;

    public static int profile_language_reset_btn = 2131755161;

    public static int profile_language_settings_subtitle = 2131755162;

    public static int profile_language_settings_title = 2131755163;

    private string() {}
  }
}
