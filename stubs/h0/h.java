// Stand-in for the Kotlin runtime's array-to-list helper (obfuscated name kept by the app's callers).
package h0;

import java.util.Arrays;
import java.util.List;

public final class h {
    public static List W(Object[] array) {
        return Arrays.asList(array);
    }
}
