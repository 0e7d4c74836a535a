package timestamps;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * An internal enumerator representing a time unit. Also contains static methods to format durations into string
 * representations.
 */
enum Time {
  HOURS("h", ChronoUnit.HOURS) {
    @Override
    void format(StringBuilder sb, Duration d, int padding, char character, Time shortest) {
      long hours = d.toHours();
      append(sb, hours, padding, character);
      sb.append(DELIMITER);
      // The rest below one hour always goes to minutes as two zero-padded digits. For example,
      // 3725 s gives "1:" followed by "02:05".
      Time.MINUTES.format(sb, d.minus(hours, ChronoUnit.HOURS), 2, '0', shortest);
    }

    @Override
    Time getNextSmaller() {
      return Time.MINUTES;
    }

    @Override
    float toFloat(Duration d) {
      // The sub-second part is ignored. 5400 s gives 1.5.
      return d.getSeconds() / 3600F;
    }
  },
  MINUTES("min", ChronoUnit.MINUTES) {
    @Override
    void format(StringBuilder sb, Duration d, int padding, char character, Time shortest) {
      long minutes = d.toMinutes();
      if (shortest == Time.MINUTES) {
        long seconds = d.minus(minutes, ChronoUnit.MINUTES).getSeconds();
        // Minutes are the last field here, so the leftover seconds are rounded. 151 s becomes 3,
        // and 150 s stays 2.
        if (seconds > 30) { minutes += 1; }
      }
      append(sb, minutes, padding, character);
      if (shortest != Time.MINUTES) {
        sb.append(DELIMITER);
        Time.SECONDS.format(sb, d.minus(minutes, ChronoUnit.MINUTES), 2, '0', shortest);
      }
    }

    @Override
    Time getNextSmaller() {
      return Time.SECONDS;
    }

    @Override
    float toFloat(Duration d) {
      return d.toMillis() / 60000F;
    }
  },
  SECONDS("s", ChronoUnit.SECONDS) {
    @Override
    void format(StringBuilder sb, Duration d, int padding, char character, Time shortest) {
      long seconds = d.getSeconds();
      if (shortest == Time.SECONDS) {
        long millis = d.minus(seconds, ChronoUnit.SECONDS).toMillis();
        // Seconds are the last field here, so more than 500 ms rounds up. 5.6 s prints 6.
        if (millis > 500) { seconds += 1; }
      }
      append(sb, seconds, padding, character);
      if (shortest != Time.SECONDS) {
        sb.append(".");
        // Milliseconds always follow the dot as three zero-padded digits. For example, 5.045 s
        // gives "5.045".
        Time.MILLISECONDS.format(sb, d.minus(seconds, ChronoUnit.SECONDS), 3, '0', shortest);
      }

    }

    @Override
    Time getNextSmaller() {
      return Time.MILLISECONDS;
    }

    @Override
    float toFloat(Duration d) {
      return d.getSeconds() + d.getNano() / 1_000_000_000F;
    }
  },
  MILLISECONDS("ms", ChronoUnit.MILLIS) {
    @Override
    void format(StringBuilder sb, Duration d, int padding, char character, Time shortest) {
      long millis = d.toMillis();
      append(sb, millis, padding, character);
    }

    @Override
    Time getNextSmaller() {
      // MILLISECONDS ends the chain of smaller units.
      return null;
    }

    @Override
    float toFloat(Duration d) {
      return d.getSeconds() * 1000F + d.getNano() / 1_000_000F;
    }
  };

  private static final String DELIMITER = ":";

  final String SYMBOL;
  private final ChronoUnit TIME_UNIT;

  Time(String symbol, ChronoUnit timeUnit) {
    this.SYMBOL = symbol;
    this.TIME_UNIT = timeUnit;
  }

  /**
   * Left-pads up to padding characters, and a longer number is appended unchanged. For example, 7
   * with padding 2 and '0' gives "07", while 123 gives "123".
   */
  protected void append(StringBuilder sb, long number, int padding, char character) {
    String str = String.valueOf(number);
    if (str.length() == padding) {
      sb.append(str);
    } else {
      for (int i = 0; i < padding - str.length(); i++) {
        sb.append(character);
      }
      sb.append(str);
    }
  }

  @Override
  public String toString() {
    // Returns the ChronoUnit name, not SYMBOL.
    return TIME_UNIT.toString();
  }

  abstract void format(StringBuilder sb, Duration d, int padding, char character, Time shortest);

  abstract Time getNextSmaller();

  abstract float toFloat(Duration d);

  /**
   * Picks the largest unit that holds at least one whole unit. 90 s gives MINUTES, and 0.4 s gives
   * MILLISECONDS.
   */
  static Time getDimension(Duration d) {
    if (d.toHours() > 0) { return Time.HOURS; }
    if (d.toMinutes() > 0) { return Time.MINUTES; }
    if (d.getSeconds() > 0) { return Time.SECONDS; }
    return Time.MILLISECONDS;
  }

  /**
   * First, invokes the specified Time constant to append the number of longest units that fit in the specified
   * duration. Then, proceeds recursively with the longest rest duration. Returns null if specified duration is null.
   * Rounding is performed during last recursive invocation.
   *
   * @param d               the duration to format
   * @param padding         minimum number of digits
   * @param fillCharacter   the character to add in case of padding
   * @param longest         the longest formatted unit
   * @param shortest        the shortest formatted unit (signals rounding)
   * @return the String representation of the specified duration.
   */
  static String format(Duration d, int padding, char fillCharacter, Time longest, Time shortest) {
    if (d == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // The whole string comes from longest's own recursion, with rounding only in the shortest
    // field. For example, 3725.6 s from HOURS to SECONDS with padding 2 and ' ' gives " 1:02:06".
    longest.format(sb, d, padding ,fillCharacter, shortest);
    return sb.toString();
  }

  /**
   * Uses the same thresholds as getDimension, so the value matches that unit. 90 s gives 1.5 in
   * minutes.
   */
  static float toSmallestFloat(Duration d) {
    if (d.toHours() > 0) { return Time.HOURS.toFloat(d); }
    if (d.toMinutes() > 0) { return Time.MINUTES.toFloat(d); }
    if (d.getSeconds() > 0) { return Time.SECONDS.toFloat(d); }
    return Time.MILLISECONDS.toFloat(d);
  }

}
