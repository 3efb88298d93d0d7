// Stand-in for the Kotlin runtime's Pair, as the app's key map and rules use it.
package common;

public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
