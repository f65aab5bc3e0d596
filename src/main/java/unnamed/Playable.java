/*
 * Exposes whether playback is running or paused, plus a playback state object.
 */
package unnamed;

public interface Playable {
    boolean isPlaying();

    BillingManager getPlaybackState();

    boolean isPaused();
}
