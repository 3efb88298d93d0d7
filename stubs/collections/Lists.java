// Stand-in for the Kotlin runtime's listOf(vararg).
package collections;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    public static List listOf(Object[] items) {
        return Arrays.asList(items);
    }
}
