// Stand-in for the Kotlin runtime's IntProgressionIterator.
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ProgressionIterator implements Iterator<Integer> {
    private final int last;
    private final int step;
    private int next;
    // Read directly by callers; kept current after each nextInt().
    public boolean hasNext;

    public ProgressionIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        this.hasNext = step > 0 ? first <= last : first >= last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        if (!hasNext) throw new NoSuchElementException();
        int value = next;
        long following = (long) value + step; // long: no overflow past Integer.MAX_VALUE
        hasNext = step > 0 ? following <= last : following >= last;
        next = (int) following;
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
