/*
 * Pairs a display mode with its relative refresh-rate error for one frame rate, as built in
 * FrameRateMatcher.applyFrameRate and ordered by the two comparators.
 */
package app.player;

import android.view.Display;

import java.util.Objects;

/** Display mode plus its relative refresh-rate error for a frame rate. */
public final class ModeCandidate {
    public final Display.Mode mode;
    public final float error;

    public ModeCandidate(Display.Mode mode, float error) {
        this.mode = mode;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeCandidate)) return false;
        ModeCandidate other = (ModeCandidate) o;
        if (!Objects.equals(this.mode, other.mode)) return false;
        // Equality and hashCode both use the mode and the exact bit pattern of error, through
        // Float.compare and floatToIntBits, so the two stay consistent.
        return Float.compare(this.error, other.error) == 0;
    }

    @Override
    public int hashCode() {
        int result = mode.hashCode();
        result = 31 * result + Float.floatToIntBits(error);
        return result;
    }

    @Override
    public String toString() {
        return "C(m=" + mode + ", err=" + error + ")";
    }
}
