// Stand-in for LibVLC's engine instance (the native library cannot load on the JVM).
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;

public class LibVLC {
    // Options are accepted as given; there is no native engine to pass them to.
    public LibVLC(Context context, ArrayList<String> options) {
    }

    // Nothing native to free.
    public void release() {
    }
}
