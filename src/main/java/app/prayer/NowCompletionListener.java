/*
 * Reacts when a MediaPlayer finishes, with the action picked by mode: mode 0 ends the adhan, mode
 * 1 stops all audio, and any other mode hands the context to AppHelpers.releaseAudio. Modes 0 and
 * 1 cast the context to NowActivity, so they need that activity as their context.
 */
package app.prayer;

import android.content.Context;
import android.media.MediaPlayer;

import fr.garroria.tv.NowActivity;

public final class NowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Context context;

    public NowCompletionListener(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                NowActivity nowActivity = (NowActivity) context;
                // When the 'dua' preference is on (true if never set) and the dua is not already
                // showing, the finished adhan player is released and its field cleared before
                // showDuaMode runs. Otherwise all audio stops, and the screen closes when
                // getCallCloseTime returns 0.
                if (nowActivity.getSharedPreferences("afnon", 0).getBoolean("dua", true) && !nowActivity.duaMode) {
                    AppHelpers.stopAndRelease(nowActivity.adhanPlayer);
                    nowActivity.adhanPlayer = null;
                    nowActivity.showDuaMode();
                    break;
                } else {
                    nowActivity.stopAudio();
                    if (AppHelpers.getCallCloseTime(nowActivity) == 0) {
                        nowActivity.finish();
                        break;
                    }
                }
                break;
            case 1:
                NowActivity nowActivity2 = (NowActivity) context;
                nowActivity2.stopAudio();
                if (AppHelpers.getCallCloseTime(nowActivity2) == 0) {
                    nowActivity2.finish();
                    break;
                }
                break;
            default:
                AppHelpers.releaseAudio(context);
                break;
        }
    }
}
