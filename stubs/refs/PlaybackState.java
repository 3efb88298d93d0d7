// Stand-in for a Kotlin captured reference shared by the two diagnostics listeners.
package refs;

public final class PlaybackState {
    public String lastMessage;

    public PlaybackState() {
    }
}
