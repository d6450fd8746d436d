/*
 * Gives the current time in milliseconds as the system clock plus a shared, writable offset.
 */
package eg.dhikr.app;

/**
 * The app's notion of "now": the system clock corrected by {@link #offset}.
 */
public class Clock {
    /** Added to the system clock. Negative when the phone runs fast. */
    public static long offset = 0;

    public static long now() { return System.currentTimeMillis() + offset; }
}
