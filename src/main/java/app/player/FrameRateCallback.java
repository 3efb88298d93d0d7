package app.player;

/**
 * Hands a frame rate to the matcher; kind 1 carries a frame interval in µs
 * that is converted to fps first.
 */
public final class FrameRateCallback implements Runnable {

    public final int kind;
    public final FrameRateMatcher matcher;
    public final float rate;

    public FrameRateCallback(FrameRateMatcher matcher, float rate, int kind) {
        this.kind = kind;
        this.matcher = matcher;
        this.rate = rate;
    }
    @Override
    public void run() {
        switch (kind) {
            // A kind 0 rate is already in fps.
            case 0:
            matcher.applyFrameRate(rate, "stream");
            return;
            default:
            // The value is an interval in µs: 1,000,000 / 41,708 ≈ 23.976 fps.
            float measured = 1_000_000f / rate;
            matcher.applyFrameRate(measured, "measured");
        }
    }
}
