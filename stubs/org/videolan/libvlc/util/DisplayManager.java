// Stand-in for LibVLC's DisplayManager (callers pass null).
package org.videolan.libvlc.util;

public class DisplayManager {
}
