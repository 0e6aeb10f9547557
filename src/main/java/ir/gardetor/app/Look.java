package ir.gardetor.app;

/** Visual preferences: appearance (light/dark/auto), palette, and cube style. */
final class Look {
  static boolean dark;
  static String style = "glass", theme = "snow";
  static int ground, board, cell; // current palette colors

  static final int FRAME = 0xFFE2AD4C;

  static final String[] PALS = {"lapis", "emerald"};
  static final String[] STYLES = {"glass", "coin", "tower"};
  static final String[] UI = {"auto", "dark", "light"};

  /** Apply style + resolved mode. Palette matters only in dark; light mode is always "snow". */
  static void set(boolean dk, String pal, String styl) {
    dark = dk;
    int s = index(STYLES, styl);
    // An unknown or null style falls back to "glass".
    style = s >= 0 ? styl : "glass";
    // Light mode ignores pal completely.
    if (!dark) { theme = "snow"; ground = 0xFFF2F5F8; board = 0xFFDBE3EE; cell = 0xFFFFFFFF; return; }
    // Any pal other than "emerald", null included, gives lapis.
    if ("emerald".equals(pal)) {
      theme = "emerald"; ground = 0xFF0B2420; board = 0xFF0F4A42; cell = 0xFF17675C;
    } else {
      theme = "lapis"; ground = 0xFF0E1A3D; board = 0xFF1C3378; cell = 0xFF29479C;
    }
  }

  /** Position of {@code s} in {@code ss}, or -1. */
  static int index(String[] ss, String s) {
    for (int i = 0; i < ss.length; i++) {
      // s may be null. equals then returns false and the result is -1.
      if (ss[i].equals(s)) return i;
    }
    return -1;
  }
}
