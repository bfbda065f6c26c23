package ca.ralravio.android;

import java.util.Date;

public class TimeUtils {

  private TimeUtils() { }

  public static long toUnixSeconds(final Date date) {
    // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
    return date.getTime() / 1000L;
  }

  public static Date fromUnixSeconds(final long seconds) {
    // Multiplying by 1000 overflows past about 9.2e15 seconds.
    return new Date(seconds * 1000L);
  }

  /**
   * Returns whether {@code lhs} plus {@code offsetSeconds} seconds is after {@code rhs}.
   */
  public static boolean isAfterOffset(final Date lhs,
                                      final Date rhs,
                                      final long offsetSeconds) {
    // Strictly after: a result equal to rhs returns false, e.g. lhs 0, offset 5, rhs 5000 ms.
    return new Date(lhs.getTime() + (offsetSeconds * 1000L))
            .after(rhs);
  }

  /**
   * Returns whether {@code lhs} minus {@code offsetSeconds} seconds is before {@code rhs}.
   */
  public static boolean isBeforeOffset(final Date lhs,
                                       final Date rhs,
                                       final long offsetSeconds) {
    // Strictly before: a result equal to rhs returns false.
    return new Date(lhs.getTime() - (offsetSeconds * 1000L))
            .before(rhs);
  }

}
