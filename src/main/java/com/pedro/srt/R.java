package com.pedro.srt;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int file_search_icon = 0x7f070058;
    public static final int sync_icon = 0x7f07006c;

    private drawable() {}
  }
}
