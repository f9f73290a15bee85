package com.pedro.library;

public final class R {
  private R() {}

  public static final class attr {
    public static final int aspectRatioMode = 0x7f03002d;
    public static final int isFlipHorizontal = 0x7f03009c;
    public static final int isFlipVertical = 0x7f03009d;

    private attr() {}
  }

  public static final class id {
    public static final int adjust = 0x7f08003c;
    public static final int fill = 0x7f08005a;
    public static final int none = 0x7f080077;

    private id() {}
  }

  public static final class styleable {
    public static final int[] OpenGlView = { 0x7f03002d, 0x7f03009c, 0x7f03009d };
    public static final int OpenGlView_aspectRatioMode = 0;
    public static final int OpenGlView_isFlipHorizontal = 1;
    public static final int OpenGlView_isFlipVertical = 2;

    private styleable() {}
  }
}
