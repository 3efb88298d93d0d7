// Stand-in for the Kotlin runtime's map builders (mapOf, toMap, putAll over pairs).
package collections;

import common.Pair;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    // Keeps insertion order; a later pair with the same key wins.
    public static Map mapOf(Pair... pairs) {
        return toMap(Arrays.asList(pairs));
    }

    public static Map toMap(Iterable pairs) {
        Map map = new LinkedHashMap();
        putAll(map, pairs);
        return map;
    }

    public static void putAll(Map map, Iterable pairs) {
        for (Object o : pairs) {
            Pair p = (Pair) o;
            map.put(p.first, p.second);
        }
    }
}
