/*
 * Adds suppressed to throwing's suppressed exceptions by calling addSuppressed through reflection.
 */
package androidx.core.util;

public final class Predicate$$ExternalSyntheticBackport0 {
  public static void m(final Throwable throwing, final Throwable suppressed) {
    try {
      // Any failure, such as a missing method or a null argument, is caught and ignored, so
      // throwing stays unchanged.
      Throwable.class
        .getDeclaredMethod("addSuppressed", Throwable.class)
        .invoke(throwing, suppressed);
    } catch (final Exception ignored) {
    }
  }
}
