package app.prayer;

import fr.garroria.tv.PrayerDayActivity;
import fr.garroria.tv.SettingsActivity;

/**
 * Restyles one row of its screen when the row's focus changes. Mode 0 needs a PrayerDayActivity
 * (prayer rows), any other mode a SettingsActivity (category cards).
 */
public final class ActivityCallback implements SelectionListener {
    public final int mode;
    public final PrayerActivity owner;
    public final int index;

    public ActivityCallback(PrayerActivity owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

    /**
     * The focus state itself is not used: both screens read isFocused() from the row again.
     */
    @Override
    public final void onChanged(boolean selected) {
        // The cast follows mode alone. An owner of the other class throws ClassCastException on
        // the first focus change, since setListener calls onChanged at once.
        switch (mode) {
            case 0:
                ((PrayerDayActivity) owner).updatePrayerRow(index);
                break;
            default:
                ((SettingsActivity) owner).updateCategoryStyle(index);
                break;
        }
    }
}
