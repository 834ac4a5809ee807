package ee.cydaza.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060037;
    public static int colorPrimaryDark = 0x7f060038;
    public static int iconBackground = 0x7f0600cb;
    public static int notification_icon_color = 0x7f06033d;
    public static int splashscreen_background = 0x7f060351;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnativemaplink_src_images_applemaps = 0x7f0801d4;
    public static int node_modules_reactnativemaplink_src_images_citymapper = 0x7f0801d5;
    public static int node_modules_reactnativemaplink_src_images_dgis = 0x7f0801d6;
    public static int node_modules_reactnativemaplink_src_images_gett = 0x7f0801d7;
    public static int node_modules_reactnativemaplink_src_images_googlemaps = 0x7f0801d8;
    public static int node_modules_reactnativemaplink_src_images_kakaomap = 0x7f0801d9;
    public static int node_modules_reactnativemaplink_src_images_liftago = 0x7f0801da;
    public static int node_modules_reactnativemaplink_src_images_lyft = 0x7f0801db;
    public static int node_modules_reactnativemaplink_src_images_mapsme = 0x7f0801dc;
    public static int node_modules_reactnativemaplink_src_images_mapycz = 0x7f0801dd;
    public static int node_modules_reactnativemaplink_src_images_moovit = 0x7f0801de;
    public static int node_modules_reactnativemaplink_src_images_navermap = 0x7f0801df;
    public static int node_modules_reactnativemaplink_src_images_osmand = 0x7f0801e0;
    public static int node_modules_reactnativemaplink_src_images_petalmaps = 0x7f0801e1;
    public static int node_modules_reactnativemaplink_src_images_tmap = 0x7f0801e2;
    public static int node_modules_reactnativemaplink_src_images_transit = 0x7f0801e3;
    public static int node_modules_reactnativemaplink_src_images_truckmap = 0x7f0801e4;
    public static int node_modules_reactnativemaplink_src_images_uber = 0x7f0801e5;
    public static int node_modules_reactnativemaplink_src_images_waze = 0x7f0801e6;
    public static int node_modules_reactnativemaplink_src_images_yandex = 0x7f0801e7;
    public static int node_modules_reactnativemaplink_src_images_yandexmaps = 0x7f0801e8;
    public static int node_modules_reactnativemaplink_src_images_yandextaxi = 0x7f0801e9;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f0801ea;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0801eb;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0801ec;
    public static int notification_icon = 0x7f0801f4;
    public static int rn_edit_text_material = 0x7f0801fc;
    public static int splashscreen = 0x7f0801fe;
    public static int splashscreen_image = 0x7f0801ff;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0c004a;
    public static int react_native_inspector_proxy_port = 0x7f0c004b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f110000;
    public static int ic_launcher_background = 0x7f110001;
    public static int ic_launcher_foreground = 0x7f110002;
    public static int ic_launcher_round = 0x7f110003;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_latobold = 0x7f130000;
    public static int assets_fonts_latoregular = 0x7f130001;
  }

  public static final class string {
    private string() {}

    public static int ExpoLocalization_supportsRTL = 0x7f140000;
    public static int app_name = 0x7f14001e;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f14004c;
    public static int default_web_client_id = 0x7f140067;
    public static int expo_runtime_version = 0x7f1400a6;
    public static int expo_splash_screen_resize_mode = 0x7f1400a7;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1400a8;
    public static int firebase_database_url = 0x7f1400b7;
    public static int gcm_defaultSenderId = 0x7f1400b8;
    public static int google_api_key = 0x7f1400bc;
    public static int google_app_id = 0x7f1400bd;
    public static int google_crash_reporting_api_key = 0x7f1400be;
    public static int google_storage_bucket = 0x7f1400bf;
    public static int project_id = 0x7f1401c0;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f15000b;
    public static int ResetEditText = 0x7f150182;
    public static int Theme_App_SplashScreen = 0x7f150250;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f170007;
  }
}
