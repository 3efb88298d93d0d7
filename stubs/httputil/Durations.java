// Stand-in for OkHttp's duration check on builder timeouts.
package httputil;

public final class Durations {
    // Seconds to milliseconds; negative or over Integer.MAX_VALUE ms is rejected.
    public static int checkDuration(long seconds) {
        if (seconds < 0) throw new IllegalArgumentException("duration < 0");
        if (seconds > Integer.MAX_VALUE / 1000L) throw new IllegalArgumentException("duration too large");
        return (int) (seconds * 1000L);
    }
}
