/*
 * Handles clicks on the alarm screen's buttons: kind 0 only closes the activity, while any other
 * kind first sets a one-time alarm 600000 ms (ten minutes) ahead and then closes it.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.AlarmActivity;

public final class AlarmClickListener implements View.OnClickListener {
    public final int kind;
    public final AlarmActivity activity;

    public AlarmClickListener(AlarmActivity alarmActivity, int kind) {
        this.kind = kind;
        this.activity = alarmActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return;
            default:
                AppHelpers.setOneTimeAlarm(this.activity, 600000L);
                this.activity.finish();
                return;
        }
    }
}
