/*
 * Runnable that either disposes of a media player or retries attaching the visualizer to it. Mode
 * 0 resets and releases. Mode 1 retries the visualizer only while that player is still the current
 * radio player and no visualizer is attached.
 */
package app.prayer;

import android.media.MediaPlayer;

public final class MediaPlayerStopTask implements Runnable {
    public final int mode;
    public final MediaPlayer player;
    public MediaPlayerStopTask(MediaPlayer player, int mode) { this.mode = mode; this.player = player; }
    /**
     * Any RuntimeException from reset or release is ignored, so disposing of a player in a bad
     * state does not crash the caller.
     */
    @Override public final void run() { switch (mode) { case 0:
                        try {
                            player.reset();
                            player.release();
                        } catch (RuntimeException ignored) {
                        }
                        break;
                default:
                    // Retry the visualizer if this player is still current and none is attached.
                    if (player == RadioPlayer.player && !RadioPlayer.visualizing) {
                        RadioPlayer.startVisualizer(player);
                    }
                    break;
            } }
}
