// Stand-in for LibVLC's Media: a URI plus the options added to it.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    // No effect: this stand-in decodes nothing.
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    // Nothing native to free; a player that took this media keeps using it.
    public void release() {
    }
}
