// Stand-in for the Kotlin runtime's MutableCollection.addAll(Iterable).
package collections;

import java.util.Collection;

public final class MutableCollections {
    // True when the collection changed.
    public static boolean addAll(Collection target, Iterable items) {
        boolean changed = false;
        for (Object o : items) changed |= target.add(o);
        return changed;
    }
}
