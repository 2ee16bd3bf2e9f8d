package com.solterix.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int rn_edit_text_material = 0x7f070070;

    public static int src_assets_bg_winter = 0x7f070071;

    public static int src_assets_icons_app_book_reader = 0x7f070072;

    public static int src_assets_icons_app_cloud = 0x7f070073;

    public static int src_assets_icons_app_configurations = 0x7f070074;

    public static int src_assets_icons_app_dashboard = 0x7f070075;

    public static int src_assets_icons_app_disk_utility = 0x7f070076;

    public static int src_assets_icons_app_docker = 0x7f070077;

    public static int src_assets_icons_app_docs_reader = 0x7f070078;

    public static int src_assets_icons_app_documents = 0x7f070079;

    public static int src_assets_icons_app_files = 0x7f07007a;

    public static int src_assets_icons_app_games = 0x7f07007b;

    public static int src_assets_icons_app_music = 0x7f07007c;

    public static int src_assets_icons_app_notes = 0x7f07007d;

    public static int src_assets_icons_app_photos = 0x7f07007e;

    public static int src_assets_icons_app_sync = 0x7f07007f;

    public static int src_assets_icons_button_1tapsync = 0x7f070080;

    public static int src_assets_icons_button_lan = 0x7f070081;

    public static int src_assets_icons_button_scanner_hd = 0x7f070082;

    public static int src_assets_icons_button_wan = 0x7f070083;

    public static int src_assets_icons_downloadable = 0x7f070084;

    public static int src_assets_icons_downloaded = 0x7f070085;

    public static int src_assets_logo = 0x7f070086;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090004;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_playstore = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int src_assets_icons_button_1tapsync = 0x7f0d0000;

    public static int src_assets_icons_button_lan = 0x7f0d0001;

    public static int src_assets_icons_button_scanner_hd = 0x7f0d0002;

    public static int src_assets_icons_button_wan = 0x7f0d0003;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001d;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0007;

    private style() {}
  }
}
