package com.zennedex.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int app_logo = 0x7f07004f;
    public static final int login_background = 0x7f07005f;

    private drawable() {}
  }

  public static final class id {
    public static final int appTitle = 0x7f08003f;
    public static final int channelNameInput = 0x7f080047;
    public static final int logoImage = 0x7f080070;
    public static final int startButton = 0x7f08009e;

    private id() {}
  }

  public static final class layout {
    public static final int activity_login = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0e001c;
    public static final int bitrate = 0x7f0e001d;
    public static final int camera_name_hint = 0x7f0e0025;
    public static final int cancel = 0x7f0e0026;
    public static final int fps = 0x7f0e0027;
    public static final int live = 0x7f0e0028;
    public static final int quality = 0x7f0e0029;
    public static final int ready_to_stream = 0x7f0e002a;
    public static final int save = 0x7f0e002b;
    public static final int settings = 0x7f0e002d;
    public static final int start_streaming = 0x7f0e002e;
    public static final int stop_streaming = 0x7f0e0030;
    public static final int streaming_to = 0x7f0e0031;
    public static final int switch_camera = 0x7f0e0032;
    public static final int test_connection = 0x7f0e0033;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f0f0005;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 0x7f110000;

    private xml() {}
  }
}
