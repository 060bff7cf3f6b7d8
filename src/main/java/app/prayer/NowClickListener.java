/*
 * Click handler for NowActivity buttons: mode 0 toggles the call audio, and any other mode closes
 * the screen.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.NowActivity;

public final class NowClickListener implements View.OnClickListener {
    public final int mode;
    public final NowActivity activity;

    public NowClickListener(NowActivity nowActivity, int mode) {
        this.mode = mode;
        this.activity = nowActivity;
    }

    // Mode 0 starts the adhan when nothing plays, else stops the audio; re-arms the auto-close
    @Override
    public final void onClick(View view) {
        NowActivity nowActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Both player fields are checked, so a press during the dua also counts as playing
                // and stops the sound instead of restarting the adhan.
                if (nowActivity.adhanPlayer == null && nowActivity.duaPlayer == null) {
                    nowActivity.playAdhan();
                } else {
                    nowActivity.stopAudio();
                }
                // The auto-close is rescheduled only for a getCallCloseTime result of 0, and any
                // other value skips it.
                if (AppHelpers.getCallCloseTime(nowActivity) == 0) {
                    nowActivity.scheduleAutoClose();
                    return;
                }
                return;
            default:
                nowActivity.finish();
                return;
        }
    }
}
