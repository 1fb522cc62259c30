/*
 * Measures elapsed time with System.nanoTime, keeping the current lap and a running total across
 * stop calls, and formats both through TextUtils.formatSeconds. An instance starts timing when it
 * is created: start begins a lap, and stop ends it and adds it to the total. A shared static
 * instance allows quick timing with restart followed by stopFormatRestart or stopAverageRestart.
 */
package unnamed;

import base.util.StopWatch$Exception;

public class StopWatch {
  private static StopWatch current;
  private long lapNanos, totalNanos;

  public StopWatch() {
    start();
  }

  public StopWatch start() {
    try {
      // Stores the negated start time so that stop can add the end time; until stop runs, lapNanos
      // is not a duration.
      lapNanos = -System.nanoTime();
      return this;
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public StopWatch stop() {
    try {
      // Starting at 1,000 and stopping at 4,500 leaves lapNanos 3,500, which is added to
      // totalNanos. Each stop must follow its own start.
      lapNanos += System.nanoTime();
      totalNanos += lapNanos;

      return this;
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public StopWatch clear() {
    try {
      totalNanos = 0;
      lapNanos = 0;
      return this;
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public String formatTotal() {
    try {
      // Passes milliseconds as a double, so fractions of a millisecond are kept.
      return TextUtils.formatSeconds(totalNanos / 1e6);
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public String formatAverage(int n) {
    try {
      // The division is floating point, so n 0 gives infinity or NaN rather than an exception.
      return TextUtils.formatSeconds((totalNanos / 1e6) / n);
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  @Override
  public String toString() {
    try {
      return TextUtils.formatSeconds(lapNanos / 1e6);
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public String formatLapAverage(int n) {
    try {
      return TextUtils.formatSeconds((lapNanos / 1e6) / n);
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public long getTotalNanos() {
    return totalNanos;
  }


  public long getLapNanos() {
    return lapNanos;
  }

  /**
   * Integer division truncates, so 1,999,999 ns gives 1.
   */
  public long getLapMillis() {
    try {
      return lapNanos / 1000000;
    } catch (StopWatch$Exception e) {
      return 0;
    }
  }

  public double getLapMillisDouble() {
    try {
      return lapNanos / 1e6;
    } catch (StopWatch$Exception e) {
      return 0;
    }
  }

  public static void restart() {
    try {
      current = new StopWatch();
    } catch (StopWatch$Exception e) {}
  }

  /**
   * Needs restart to have run first, because current starts out null; a fresh shared watch begins
   * right after the lap is formatted.
   */
  public static String stopFormatRestart() {
    try {
      String text = current.stop().toString();
      restart();

      return text;
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public static String stopAverageRestart(int n) {
    try {
      String text = current.stop().formatLapAverage(n);
      restart();

      return text;
    } catch (StopWatch$Exception e) {
      return null;
    }
  }

  public String formatLapMillis() {
    try {
      // Truncates toward zero: 12.9 ms gives "12ms".
      return ((int) getLapMillisDouble()) + "ms";
    } catch (StopWatch$Exception e) {
      return null;
    }
  }
}
