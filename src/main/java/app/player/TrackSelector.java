/*
 * Selects an audio or text track on the main ExoPlayer by the running index that TrackInfoQuery
 * reports. The order of the constructor arguments picks the mode: (host, index) builds mode 0 for
 * audio, and (index, host) builds mode 1 for text. Each mode walks the current groups of the
 * wanted type, counting tracks across groups until the count equals the index, then sets that
 * track as the override for its type. An index past the last track changes nothing.
 */
package app.player;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import com.galbero.tv.MainActivity;

import java.util.ListIterator;

import kotlin.jvm.internal.Intrinsics;

public final class TrackSelector implements Runnable {

    public final int mode;
    public final int index;
    public final PlayerBridge host;

    public TrackSelector(PlayerBridge host, int index) {
        this.mode = 0;
        this.host = host;
        this.index = index;
    }

    public TrackSelector(int index, PlayerBridge host) {
        this.mode = 1;
        this.index = index;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerBridge bridge = host;
                int index = this.index;
                MainActivity main = bridge.activity;
                // counter follows the id numbering of TrackInfoQuery mode 0. With audio groups of
                // 2 and 3 tracks, index 3 is the second track of the second group.
                int counter = 0;
                ListIterator iterator =
                        main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                label:
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    Tracks.Group group = (Tracks.Group) item;
                    if (group.getType() == 1) {
                        int length = group.length;
                        for (int i = 0; i < length; ++i) {
                            if (counter == index) {
                                // setOverrideForType replaces any earlier audio override, so only
                                // one chosen audio track is held at a time.
                                main.getPlayer().setTrackSelectionParameters(main.getPlayer()
                                                .getTrackSelectionParameters()
                                        .buildUpon()
                                        .setOverrideForType(new TrackSelectionOverride(
                                                group.getMediaTrackGroup(), i))
                                        .build());
                                // The labelled break leaves both loops once the track is applied.
                                break label;
                            }

                            ++counter;
                        }
                    }
                }

                break;
            }

            default: {
                PlayerBridge bridge = host;
                int index = this.index;
                MainActivity main = bridge.activity;
                // A negative index means subtitles off and is handled by disabling text tracks
                // instead of searching.
                if (index >= 0) {
                    int textCounter = 0;
                    ListIterator iterator =
                            main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                    Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                    label:
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        Tracks.Group group = (Tracks.Group) item;
                        if (group.getType() == 3) {
                            int length = group.length;
                            for (int j = 0; j < length; ++j) {
                                if (textCounter == index) {
                                    TrackSelectionOverride override =
                                            new TrackSelectionOverride(
                                                    group.getMediaTrackGroup(), j);
                                    // Text may have been disabled by the negative-index path or by
                                    // MediaLoader, so the type is re-enabled together with the
                                    // override.
                                    main.getPlayer().setTrackSelectionParameters(main.getPlayer()
                                                    .getTrackSelectionParameters()
                                            .buildUpon()
                                            .setTrackTypeDisabled(3, false)
                                            .setOverrideForType(override)
                                            .build());
                                    break label;
                                }

                                ++textCounter;
                            }
                        }
                    }

                } else {
                    MainActivity.disableTextTracks(main.getPlayer());
                }
                break;
            }
        }
    }
}
