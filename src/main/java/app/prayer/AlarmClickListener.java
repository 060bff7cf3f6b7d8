package app.prayer;

import android.view.View;

import fr.garroria.tv.AlarmActivity;

/**
 * kind 0 closes the alarm; any other kind snoozes for 10 minutes, then closes.
 */
public final class AlarmClickListener implements View.OnClickListener {
    public final int kind;
    public final AlarmActivity activity;

    public AlarmClickListener(AlarmActivity alarmActivity, int i) {
        this.kind = i;
        this.activity = alarmActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                int i = AlarmActivity.ZERO;
                this.activity.finish();
                return;
            default:
                int i2 = AlarmActivity.ZERO;
                AppHelpers.setOneTimeAlarm(this.activity, 600000L);
                this.activity.finish();
                return;
        }
    }
}
