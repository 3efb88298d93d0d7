package app.player;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import com.galbero.tv.MainActivity;

import java.util.ListIterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Argument order picks the mode: (host, index) selects an audio track and (index, host) a text
 * track. The index counts tracks across groups the same way TrackInfoQuery numbers its ids.
 */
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
                int counter = 0;
                ListIterator iterator0 =
                        main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                Intrinsics.checkNotNullExpressionValue(iterator0, "iterator(...)");
                label:
                while (iterator0.hasNext()) {
                    Object object0 = iterator0.next();
                    Tracks.Group group = (Tracks.Group) object0;
                    if (group.getType() == 1) {
                        int length = group.length;
                        for (int i = 0; i < length; ++i) {
                            // An index past the last track matches nothing and leaves the
                            // selection unchanged.
                            if (counter == index) {
                                // Replaces any existing override for this track type and keeps all
                                // other parameters.
                                main.getPlayer().setTrackSelectionParameters(main.getPlayer()
                                                .getTrackSelectionParameters()
                                        .buildUpon()
                                        .setOverrideForType(new TrackSelectionOverride(
                                                group.getMediaTrackGroup(), i))
                                        .build());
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
                int index0 = this.index;
                MainActivity main = bridge.activity;
                // A negative index turns text off. A non-negative one re-enables the type and
                // overrides it.
                if (index0 >= 0) {
                    int textCounter = 0;
                    ListIterator iterator1 =
                            main.getPlayer().getCurrentTracks().getGroups().listIterator(0);
                    Intrinsics.checkNotNullExpressionValue(iterator1, "iterator(...)");

                    label:
                    while (iterator1.hasNext()) {
                        Object object1 = iterator1.next();
                        Tracks.Group group0 = (Tracks.Group) object1;
                        if (group0.getType() == 3) {
                            int length0 = group0.length;
                            for (int j = 0; j < length0; ++j) {
                                if (textCounter == index0) {
                                    TrackSelectionOverride override =
                                            new TrackSelectionOverride(
                                                    group0.getMediaTrackGroup(), j);
                                    // Re-enabling is needed because disableTextTracks, which
                                    // MediaLoader calls on every ExoPlayer load, may have turned
                                    // text off.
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
