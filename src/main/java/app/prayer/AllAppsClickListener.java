/*
 * Click handler for AllAppsActivity buttons, chosen by a mode number: mode 0 closes the activity,
 * and any other mode opens PrayerDayActivity on top of it.
 */
package app.prayer;

import android.content.Intent;
import android.view.View;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.PrayerDayActivity;

public final class AllAppsClickListener implements View.OnClickListener {
    public final int mode;
    public final AllAppsActivity activity;

    public AllAppsClickListener(AllAppsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 is singled out, so every nonzero mode, negative ones included, launches the
        // prayer-day screen.
        switch (mode) {
            case 0:
                activity.finish();
                return;
            default:
                activity.startActivity(new Intent(activity, PrayerDayActivity.class));
                return;
        }
    }
}
