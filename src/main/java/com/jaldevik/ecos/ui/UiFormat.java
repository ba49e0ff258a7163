package com.jaldevik.ecos.ui;

import java.util.Locale;

/** Pure formatting and measuring helpers for the UI layer; no Bukkit types. */
public final class UiFormat {

  private UiFormat() {}

  /** Ticks to a clock, rounding up to whole seconds. */
  public static String clockTicks(long ticks) {
    // Rounds up to whole seconds: 20 ticks give 1 s and 21 ticks give 2 s. Zero or negative gives
    // "0:00".
    return clockSeconds(ticks <= 0 ? 0 : (ticks + 19) / 20);
  }

  /** {@code m:ss} under an hour, {@code h:mm:ss} from one up. */
  public static String clockSeconds(long seconds) {
    if (seconds < 0) {
      seconds = 0;
    }
    long h = seconds / 3600;
    long m = seconds % 3600 / 60;
    long s = seconds % 60;
    // For example, 3725 gives "1:02:05" and 65 gives "1:05".
    return h > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.ROOT, "%d:%02d", m, s);
  }

  /**
   * Level of a countdown bar from the remaining ticks (rounded up to whole seconds): normal above
   * {@code warnSeconds}, warn above {@code dangerSeconds}, danger below. {@code forceDanger} makes
   * every level danger; {@code blinkCritical} blinks odd seconds in the danger range.
   */
  public static BarLevel barLevel(
      long ticksLeft, int warnSeconds, int dangerSeconds, boolean blinkCritical, boolean forceDanger) {
    // Uses the same round-up as clockTicks, so the bar level and the displayed clock agree.
    long whole = ticksLeft <= 0 ? 0 : (ticksLeft + 19) / 20;
    if (whole > warnSeconds) {
      return forceDanger ? BarLevel.DANGER : BarLevel.NORMAL;
    }
    if (whole > dangerSeconds) {
      return forceDanger ? BarLevel.DANGER : BarLevel.WARN;
    }
    // Within the danger range, odd seconds blink off. For example, 5 s gives BLINK_OFF, while 4 s
    // and 0 s give DANGER.
    if (blinkCritical && !forceDanger && whole % 2L == 1L) {
      return BarLevel.BLINK_OFF;
    }
    return BarLevel.DANGER;
  }

  /** Display level of a countdown bar. */
  public enum BarLevel {
    NORMAL,
    WARN,
    DANGER,
    BLINK_OFF
  }

  /** A {@code 0..1} progress, clamped. */
  public static float progress(long value, long max) {
    // A zero or negative max yields 0 rather than dividing by it.
    if (max <= 0) {
      return 0f;
    }
    double ratio = (double) value / (double) max;
    return (float) Math.max(0d, Math.min(1d, ratio));
  }

  /** A star rating: {@code earned} filled stars out of {@code total}. */
  public static String stars(int earned, int total) {
    StringBuilder out = new StringBuilder();
    // A total of zero or less gives an empty string. If earned is at least total, every star is
    // filled.
    for (int i = 0; i < total; i++) {
      out.append(i < earned ? '★' : '☆');
    }
    return out.toString();
  }

  /** Roman numerals for 1..3999, the plain number otherwise. */
  public static String roman(int n) {
    if (n <= 0 || n >= 4000) {
      return Integer.toString(n);
    }
    int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    StringBuilder out = new StringBuilder();
    int rest = n;
    // Greedy over values in descending order. For example, 1994 gives M, CM, XC, IV, which is
    // "MCMXCIV".
    for (int i = 0; i < values.length; i++) {
      while (rest >= values[i]) {
        out.append(digits[i]);
        rest -= values[i];
      }
    }
    return out.toString();
  }

  /** A time from millis: {@code m:ss.cc}. */
  public static String record(long millis) {
    if (millis < 0) {
      millis = 0;
    }
    // Truncates rather than rounds. For example, 61234 ms gives "1:01.23".
    long centis = millis / 10 % 100;
    long totalSeconds = millis / 1000;
    long m = totalSeconds / 60;
    long s = totalSeconds % 60;
    return String.format(Locale.ROOT, "%d:%02d.%02d", m, s, centis);
  }

  /** Character edit (Levenshtein) distance between two strings. */
  public static int distance(String a, String b) {
    // Keeps only two rows, so memory is O(length of b).
    int[] prev = new int[b.length() + 1];
    int[] curr = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) {
      prev[j] = j;
    }
    for (int i = 1; i <= a.length(); i++) {
      curr[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
      }
      int[] swap = prev;
      prev = curr;
      curr = swap;
    }
    // After the final swap, prev holds the last row. An empty a yields b.length().
    return prev[b.length()];
  }

  /** Page count for a list, at least 1. */
  public static int pages(int count, int perPage) {
    int per = Math.max(1, perPage);
    // Ceiling division: 25 items at 10 per page give 3 pages. Zero items still give 1.
    return Math.max(1, (count + per - 1) / per);
  }

  /** Clamps a requested page into {@code 1..pages}. */
  public static int page(String requested, int pages) {
    int page = 1;
    if (requested != null) {
      try {
        page = Integer.parseInt(requested.trim());
      } catch (NumberFormatException ignored) {
        // not a number — first page
      }
    }
    // Both bounds are applied, so "0" or "-3" gives 1, and "99" with 4 pages gives 4.
    return Math.max(1, Math.min(Math.max(1, pages), page));
  }

}
