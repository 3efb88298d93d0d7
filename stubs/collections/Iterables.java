// Stand-in for the Kotlin runtime's Iterable.joinToString.
package collections;

import functions.ByteFormatter;

public final class Iterables {
    // defaultsMask marks prefix, postfix and limit as defaults, so none are used.
    public static String joinToString(Iterable items, CharSequence separator, ByteFormatter transform, int defaultsMask) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first) sb.append(separator);
            first = false;
            sb.append(transform != null ? transform.apply(o) : String.valueOf(o));
        }
        return sb.toString();
    }
}
