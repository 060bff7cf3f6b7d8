/*
 * Runnable that performs one of three deferred actions on a MainActivity, picked by the index
 * fixed at construction: 0 focuses the first nav button, 1 shows the prayer-soon overlay and may
 * play an announcement, and any other value binds the update banner to nav button 10.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                activity.navButtons[0].requestFocus();
                return;
            case 1:
                activity.showPrayerSoonOverlay();
                // remind_voice counts as on until a false value has been stored.
                if (activity.getSharedPreferences("afnon", 0).getBoolean("remind_voice", true)) {
                    PrayerTimes prayer = activity.prayerTimes;
                    AppHelpers.playPrayerAnnouncement(activity, "before_", prayer.nextPrayerIndex, prayer.isFriday);
                    return;
                }
                return;
            default:
                View view = activity.navButtons[10];
                if (view != null) {
                    activity.bindUpdateBanner(view);
                    return;
                }
                return;
        }
    }
}
