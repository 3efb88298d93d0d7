package app.player;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

/**
 * Comparator selected by kind. Kind 0 puts display mode candidates whose
 * error is below 0.0005 first; any other kind orders items that hold a
 * RecyclerView.
 */
public final class ModeOrderComparator implements Comparator {

    public final int kind;

    public ModeOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object oa, Object ob) {
        switch (kind) {
            case 0: { // candidates with an error below 0.0005 first
                ModeCandidate a = (ModeCandidate) oa;
                ModeCandidate b = (ModeCandidate) ob;
                // Boolean keys sort false before true, so errors below 0.0005 come first. Items in
                // the same group compare equal, which leaves the order to the tie-break.
                Comparable ka = (a.error >= 0.0005f);
                Comparable kb = (b.error >= 0.0005f);
                if (ka == kb) return 0;
                return ((Comparable) ka).compareTo(kb);
            }
        }
        return 0;
    }
}
