package app.prayer;

import android.content.Context;
import android.media.MediaPlayer;

import fr.garroria.tv.NowActivity;

public final class NowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Context context;

    public NowCompletionListener(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int i = this.mode;
        Context context = this.context;
        switch (i) {
            case 0:
                NowActivity nowActivity = (NowActivity) context;
                int i2 = NowActivity.UNSET;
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
                int i3 = NowActivity.UNSET;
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
