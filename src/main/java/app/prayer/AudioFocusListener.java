/*
 * Maps audio focus changes onto the shared radio player. A permanent loss stops the radio. A
 * transient loss pauses it only if it was playing. A regain resumes it only from the paused state,
 * and only when the "radio_resume" preference allows it. Other focus changes are ignored.
 */
package app.prayer;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override public final void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                RadioPlayer.stop();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // State 4: paused after a transient focus loss.
                if (RadioPlayer.state == RadioPlayer.SIG_PAUSED) {
                    // The preference defaults to true, so a missing value resumes playback; the
                    // retry counter is cleared before restarting so the fresh attempt starts from
                    // zero.
                    if (AppHelpers.getPrefs(RadioPlayer.appContext).getBoolean("radio_resume", true)) {
                        RadioPlayer.retryCount = 0;
                        RadioPlayer.startPlayback();
                    } else {
                        RadioPlayer.stop();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (RadioPlayer.playing) {
                    // Playback is stopped without a full stop so the paused state set next lets a
                    // later focus gain resume it.
                    RadioPlayer.stopPlayback();
                    RadioPlayer.setState(RadioPlayer.SIG_PAUSED);
                }
                break;
            default:
                break;
        }
    }
}
