/*
 * Colours the prayer-day orientation label by selection state: themeActive when selected and a
 * fixed light tone otherwise. The held activity must be a PrayerDayActivity, because onChanged
 * casts it.
 */
package app.prayer;

import fr.garroria.tv.PrayerDayActivity;

public final class PrayerDayTextColorSetter
        implements SelectionListener
{
    public final PrayerActivity activity;

    public PrayerDayTextColorSetter(PrayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onChanged(boolean selected)
    {
        ((PrayerDayActivity) activity).orientationLabel.setTextColor(
                selected ? AppHelpers.themeActive : 0xFFEFE7D6);
    }
}
