// Stand-in for androidx.savedstate.SavedStateRegistry: keyed providers saved into a Bundle.
package savedstate;

import android.os.Bundle;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StateRegistry {
    private final Map<String, StateProvider> providers = new LinkedHashMap<>();

    public void registerProvider(String key, StateProvider provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }

    // Puts each provider's bundle under its key.
    public void saveTo(Bundle out) {
        for (Map.Entry<String, StateProvider> e : providers.entrySet()) {
            out.putBundle(e.getKey(), e.getValue().saveState());
        }
    }
}
