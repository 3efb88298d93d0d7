// Stand-in for the Kotlin runtime's IntProgression (first, last, step).
package ranges;

import java.util.Iterator;

public class Progression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public Progression(int first, int last, int step) {
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new ProgressionIterator(first, last, step);
    }
}
