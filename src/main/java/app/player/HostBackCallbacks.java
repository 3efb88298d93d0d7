package app.player;


import com.galbero.tv.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds back callbacks for one host. An activity host starts enabled, and an o_2 host starts
 * disabled. The copy-on-write list allows changes while it is being iterated.
 */
public final class HostBackCallbacks {
    public final CopyOnWriteArrayList callbacks;
    public boolean enabled;
    // 0 when the host is the activity, 1 for the other host kind
    public int mode;
    public Object host;

    public HostBackCallbacks(boolean z) {
        this.enabled = z;
        this.callbacks = new CopyOnWriteArrayList();
    }

    public HostBackCallbacks(MainActivity host) {
        this(true);
        mode = 0;
        this.host = host;
    }
}
