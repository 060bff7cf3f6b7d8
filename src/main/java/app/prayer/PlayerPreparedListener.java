/*
 * Starts the radio stream once its player is prepared, ignoring prepare callbacks from players
 * that are no longer current.
 */
package app.prayer;

import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override public final void onPrepared(MediaPlayer p) {
                // A stale player finishing preparation after a station change would otherwise
                // start playing over the new one.
                if (p != RadioPlayer.player) return;
                RadioPlayer.retryCount = 0;
                p.start();
                RadioPlayer.startVisualizer(p);
                if (!RadioPlayer.visualizing) {
                    // Try the visualizer again shortly if it could not attach yet.
                    RadioPlayer.handler.postDelayed(new MediaPlayerStopTask(p, 1), 2000);
                }
                // The playing state is set last, after playback and the visualizer attempt have
                // started.
                RadioPlayer.setState(RadioPlayer.SIG_PLAYING);
            }
}
