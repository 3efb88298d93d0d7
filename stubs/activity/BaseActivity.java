// Stand-in for androidx's ComponentActivity: saved-state registry and context-available listeners.
package activity;

import android.app.Activity;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import savedstate.StateRegistry;

public class BaseActivity extends Activity {
    // Stand-in for the SavedStateRegistryController.
    public static class StateController {
        public final Object registry = new StateRegistry();
    }

    public final StateController stateController = new StateController();
    private final List<ContextListener> contextListeners = new ArrayList<>();

    /**
     * A listener added after onCreate is never called here; androidx calls it at once when a
     * context already exists.
     */
    public final void addContextListener(ContextListener l) {
        contextListeners.add(l);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (ContextListener l : contextListeners) l.onContextAvailable(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        ((StateRegistry) stateController.registry).saveTo(out);
    }
}
