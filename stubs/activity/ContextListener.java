// Stand-in for androidx's OnContextAvailableListener registered by AppCompatActivity.
package activity;

import android.content.Context;

public final class ContextListener {
    // Set once the context is available.
    public Context context;

    // The host is not needed by this stand-in.
    public ContextListener(Object host) {
    }

    public void onContextAvailable(Context context) {
        this.context = context;
    }
}
