// Stand-in for the Kotlin runtime's IntRange (inclusive of both ends).
package ranges;

public class Range extends Progression {
    public Range(int first, int last, int step) {
        super(first, last, step);
    }
}
