package app.prayer;

import android.view.View;

import fr.garroria.tv.PrayerDayActivity;

/**
 * OK on a prayer row switches that prayer's adhan on or off ("bell_" + index, the same key the
 * adhan check reads) and redraws the row.
 */
public final class BellClickListener implements View.OnClickListener {
    public final PrayerDayActivity activity;
    public final int index;

    public BellClickListener(PrayerDayActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // isBellEnabled has the row's default: on for every prayer except index 1 (sunrise).
        activity.getPrefs().edit().putBoolean("bell_" + index, !AppHelpers.isBellEnabled(activity, index)).apply();
        activity.updatePrayerRow(index);
    }
}
