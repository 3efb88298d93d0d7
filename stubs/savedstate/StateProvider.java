// Stand-in for androidx's SavedStateProvider registered by AppCompatActivity.
package savedstate;

import android.os.Bundle;

public final class StateProvider {
    // The host is not needed by this stand-in.
    public StateProvider(Object host) {
    }

    public Bundle saveState() {
        return new Bundle();
    }
}
