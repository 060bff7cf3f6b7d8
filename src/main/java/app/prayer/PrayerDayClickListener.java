/*
 * One click handler for the prayer-day screen's buttons: action 0 closes the screen, and any other
 * value opens the orientation overlay.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.PrayerDayActivity;

public final class PrayerDayClickListener implements View.OnClickListener
{
    public final int action;

    public final PrayerDayActivity activity;

    public PrayerDayClickListener(PrayerDayActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        switch(action)
        {
            case 0: // Close the screen.
                activity.finish();

                break;
            default: // Show the orientation overlay.
                activity.showOrientationOverlay();
        }
    }
}
