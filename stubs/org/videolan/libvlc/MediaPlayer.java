// Stand-in for LibVLC's MediaPlayer: tracks play state and time; decodes nothing.
package org.videolan.libvlc;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    public interface EventListener {
        void onEvent(MediaPlayer.Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;

        public final int type;
        private final long arg1;
        private final float argf1;

        public Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public float getBuffering() { return argf1; }
        public long getLengthChanged() { return arg1; }
        public long getTimeChanged() { return arg1; }
    }

    private EventListener listener;
    private VLCVideoLayout layout;
    private Media media;
    private boolean playing;
    private long time;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean enableSubtitles, boolean useTextureView) {
        this.layout = layout;
    }

    public void detachViews() { layout = null; }

    // Starts at the last ":start-time=<seconds>" option, else at 0.
    public void setMedia(Media media) {
        this.media = media;
        time = 0;
        for (String o : media.options) {
            if (o.startsWith(":start-time=")) time = (long) (Double.parseDouble(o.substring(12)) * 1000);
        }
    }

    public Media getMedia() { return media; }

    /**
     * Sends Playing at once, on the caller's thread, with no Opening or Buffering before it;
     * LibVLC reports its events asynchronously.
     */
    public void play() {
        if (media == null) return;
        playing = true;
        send(Event.Playing);
    }

    public void pause() {
        playing = false;
        send(Event.Paused);
    }

    public void stop() {
        playing = false;
        time = 0;
        send(Event.Stopped);
    }

    public boolean isPlaying() { return playing; }
    /**
     * Time never advances during play, and no TimeChanged, LengthChanged or EndReached event is
     * sent; LibVLC updates time as it decodes.
     */
    public void setTime(long ms) { time = ms; }
    public long getTime() { return time; }
    // -1: the length is never known, nothing is decoded.
    public long getLength() { return -1; }
    public void setVideoScale(ScaleType type) { scale = type; }
    public ScaleType getVideoScale() { return scale; }

    public void release() {
        playing = false;
        media = null;
        listener = null;
        layout = null;
    }

    private void send(int type) {
        if (listener != null) listener.onEvent(new Event(type, 0, 0f));
    }
}
