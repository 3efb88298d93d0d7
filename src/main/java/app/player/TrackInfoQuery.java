/*
 * A Function0 whose invoke answers one query about current playback, chosen by mode. Mode 0 lists
 * audio tracks as a JSON array string, 1 returns the position in seconds, 2 the duration in
 * seconds, 3 whether playback is paused, and any other mode lists text tracks. Position, duration
 * and pause state come from VLC while its active flag is set, and otherwise from the main
 * ExoPlayer. Both track lists read only the ExoPlayer's current tracks, and their ids are running
 * indices across all groups of that type, the same numbering TrackSelector uses.
 */
package app.player;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import com.galbero.tv.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

import java.util.ListIterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TrackInfoQuery implements Function0 {

    public final int mode;
    public final PlayerBridge host;

    public TrackInfoQuery(PlayerBridge host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
            case 0: {
                PlayerBridge bridge = host;
                JSONArray array = new JSONArray();
                // The index runs across all audio groups, so a track's id is its position in the
                // flattened list, not within its group.
                int index = 0;
                MainActivity main = bridge.activity;
                ListIterator iterator =
                        main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    Tracks.Group group = (Tracks.Group) item;
                    // Type 1 is media3's audio track type.
                    if (group.getType() == 1) {
                        int length = group.length;
                        for (int i = 0; i < length; ++i) {
                            Format format = group.getTrackFormat(i);
                            Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                            JSONObject json2 =
                                    new JSONObject().put("id", index);
                            String s = format.label;
                            // The label falls back to the language, then to a 1-based name, so the
                            // third track with neither is shown as "Audio 3".
                            if (s == null) {
                                String language = format.language;
                                s = language != null ? language
                                        : "Audio " + (index + 1);
                            }
                            JSONObject json3 = json2.put("label", s)
                                    .put("lang", format.language)
                                    .put("on", group.isTrackSelected(i));
                            array.put(json3);
                            ++index;
                        }
                    }
                }
                String string = array.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return string;
            }

            case 1: {
                PlayerBridge bridge = host;
                MainActivity main = bridge.activity;
                long timeMs = 0L;
                if (main.getVlc().active) {
                    VlcEngine vlc = main.getVlc();
                    if (vlc.active) {
                        MediaPlayer mediaPlayer = vlc.mediaPlayer;
                        // Stays 0 when VLC has no media player.
                        timeMs = mediaPlayer != null ? mediaPlayer.getTime() : 0L;
                    }
                } else {
                    timeMs = main.getPlayer().getCurrentPosition();
                }

                // Converts milliseconds to seconds, so 65432 ms gives 65.432.
                return Double.valueOf(Double.valueOf(timeMs).doubleValue()
                        / 1000.0);
            }

            case 2: {
                PlayerBridge bridge = host;
                MainActivity main = bridge.activity;
                double seconds = 0.0;
                if (main.getVlc().active) {
                    VlcEngine vlc = main.getVlc();
                    MediaPlayer mediaPlayer = vlc.mediaPlayer;
                    long lengthMs = mediaPlayer != null ? mediaPlayer.getLength() : 0L;
                    // A length that is zero or negative reports 0.0. ExoPlayer's unknown duration
                    // is a negative constant, so it also gives 0.0.
                    if (vlc.active && lengthMs > 0L) {
                        seconds = lengthMs / 1000.0;
                    }
                } else if (main.getPlayer().getDuration() > 0L) {
                    seconds = main.getPlayer().getDuration()
                            / 1000.0;
                }

                return Double.valueOf(seconds);
            }

            case 3: {
                PlayerBridge bridge = host;
                boolean paused;
                MainActivity main = bridge.activity;
                if (main.getVlc().active) {
                    paused = !main.getVlc().isPlaying();
                } else {
                    // For ExoPlayer, paused means play-when-ready is off, so a player buffering
                    // with play-when-ready on counts as not paused.
                    paused = !main.getPlayer().getPlayWhenReady();
                }

                return Boolean.valueOf(paused);
            }

            default: {
                JSONArray array = new JSONArray();
                int index = 0;
                MainActivity main = host.activity;
                ListIterator iterator =
                        main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                while (iterator.hasNext()) {
                    Tracks.Group group = (Tracks.Group) iterator.next();
                    // Type 3 is media3's text track type; groups of any other type are skipped.
                    if (group.getType() != 3) {
                        continue;
                    }
                    int length = group.length;
                    for (int i = 0; i < length; ++i) {
                        Format format = group.getTrackFormat(i);
                        Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                        // A missing mime, label or language becomes an empty string, so every
                        // entry has the same keys with string values.
                        String mime = format.sampleMimeType;
                        if (mime == null) {
                            mime = "";
                        }
                        JSONObject json = new JSONObject().put("id", index);
                        String label = format.label;
                        if (label == null) {
                            label = "";
                        }
                        JSONObject json2 = json.put("label", label);
                        String lang = format.language;
                        if (lang == null) {
                            lang = "";
                        }
                        JSONObject json3 =
                                json2.put("lang", lang).put("mime", mime);
                        boolean cc;
                        // cc marks closed captions carried as CEA-608 or CEA-708, judged by the
                        // mime type.
                        cc =
                                mime.contains("cea-608")
                                        || mime.contains("cea-708");
                        JSONObject json4 = json3.put("cc", cc);
                        // The value 2 is media3's forced selection flag.
                        boolean forced = (format.selectionFlags & 2) != 0;
                        JSONObject json5 =
                                json4.put("forced", forced)
                                        .put("on", group.isTrackSelected(i))
                                        .put("supported", group.isTrackSupported(i));
                        array.put(json5);
                        ++index;
                    }
                }

                String string = array.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return string;
            }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
