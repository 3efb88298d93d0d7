// Stand-in for the Kotlin runtime's ByteArray.take(n).
package collections;

import java.util.ArrayList;
import java.util.List;

public final class ByteArrays {
    public static List<Byte> take(int n, byte[] array) {
        if (n < 0) throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        int count = Math.min(n, array.length);
        List<Byte> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(array[i]);
        return out;
    }
}
