package app.prayer;

import android.media.MediaPlayer;

/** MediaPlayer error listener: errors from the radio player are passed on to RadioPlayer. Always reports the error as handled. */
public final class AdhanPlayerErrorListener implements MediaPlayer.OnErrorListener {

  @Override
  public final boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
    // The listener may be shared with other players, so only the radio player's own errors
    // schedule a retry; the rest are simply swallowed.
    if (mediaPlayer == RadioPlayer.player) RadioPlayer.scheduleRetry();
    // Returning true stops MediaPlayer from also calling the completion listener after an error.
    return true;
  }
}
