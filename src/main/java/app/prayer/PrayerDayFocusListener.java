/*
 * Updates the prayer-day hint row when a control gains focus; losing focus leaves the row
 * unchanged. Mode 0 shows a single OK hint leading home. Every other mode shows two hints: OK with
 * the current orientation label text, and the left-arrow way back to the times.
 */
package app.prayer;

import android.view.View;
import android.widget.LinearLayout;

import fr.garroria.tv.PrayerDayActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class PrayerDayFocusListener implements View.OnFocusChangeListener
{
    public final int mode;

    public final PrayerDayActivity activity;

    public PrayerDayFocusListener(PrayerDayActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus)
    {
        switch(mode)
        {
            default: // Show the orientation label and the way back to the times.
                if(!hasFocus)
                {
                    break;
                }

                // The hint uses whatever the orientation label shows at focus time, so it follows
                // later text changes.
                String label = activity.orientationLabel.getText().toString();
                ArrayList orientation = new ArrayList();
                orientation.add(PrayerFormat.okLabel(label));
                orientation.add("\u25c0  Horaires");
                activity.populateRow(activity.hintRow, orientation);

                break;
            case 0: // Show the way back home.
                if(!hasFocus)
                {
                    break;
                }

                LinearLayout row = activity.hintRow;
                activity.populateRow(row,
                        Collections.
                        singletonList(PrayerFormat.okLabel("Accueil")));

                break;
        }
    }
}
