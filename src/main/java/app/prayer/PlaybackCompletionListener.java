package app.prayer;

import android.media.MediaPlayer;

/** End of a live stream: the radio player reconnects, like after an error. */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    /**
     * A live stream has no natural end, so completion is handled like a dropped connection.
     */
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // A player that has since been replaced is ignored.
        if (mediaPlayer == RadioPlayer.player) RadioPlayer.scheduleRetry();
    }
}
