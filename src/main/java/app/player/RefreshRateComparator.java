/*
 * Orders ModeCandidate values by the base comparator first and falls back to refresh rate, highest
 * first, when the base reports a tie.
 */
package app.player;

import java.util.Comparator;

/**
 * Orders by the base comparator first, then by the higher refresh rate.
 */
public final class RefreshRateComparator implements Comparator {

    public final ModeOrderComparator base;

    public RefreshRateComparator(ModeOrderComparator base) {
        this.base = base;
    }

    @Override
    public int compare(Object oa, Object ob) {
        int first = base.compare(oa, ob);
        if (first != 0) return first;
        // The operands are swapped, comparing b's rate against a's, which gives the descending
        // order.
        Comparable ka = ((ModeCandidate) ob).mode.getRefreshRate();
        Comparable kb = ((ModeCandidate) oa).mode.getRefreshRate();
        if (ka == kb) return 0;
        return ((Comparable) ka).compareTo(kb);
    }
}
