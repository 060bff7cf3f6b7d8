/*
 * Handles two kinds of broadcast. Any action other than the app's ALARM action only reschedules
 * the next alarm. For ALARM, it clears a due one-shot time, wakes the screen with a 15-second wake
 * lock, opens AlarmActivity and then reschedules. Failures of the wake lock or the activity start
 * are swallowed, so rescheduling still happens.
 */
package fr.garroria.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.prayer.AppHelpers;

public final class Alarm$Receiver extends android.content.BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"fr.garroria.tv.ALARM".equals(intent.getAction())) {
            AppHelpers.scheduleNextAlarm(context);
            return;
        }
        // A one-shot time up to 5 s ahead counts as due, e.g. now+3 s is removed but now+1 h is
        // kept, and a missing key reads as 0 and takes the remove path.
        if (AppHelpers.getPrefs(context).getLong("alarm_once", 0) <= System.currentTimeMillis() + 5_000)
            context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().remove("alarm_once").apply();
        PowerManager pm = context.getSystemService(PowerManager.class);
        if (pm != null)
            try {
                pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "garroria:alarm")
                        .acquire(15_000);
            } catch (RuntimeException ignored) {
            }
        try {
            // NEW_TASK is required because a receiver's context is not an activity.
            context.startActivity(new Intent(context, AlarmActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }
        AppHelpers.scheduleNextAlarm(context);
    }
}
