/*
 * Settings row that shows the saved radio station and turns the radio on or off. Its checked state
 * reads the global playing flag instead of a stored value.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

public final class RadioSettingItem extends OptionItem {
    public final SettingsActivity activity;
    public final SettingsActivity settings;
    /**
     * The second argument is stored as activity, and it is the one used for the station lookups
     * and for starting playback.
     */
    public RadioSettingItem(SettingsActivity activity, SettingsActivity owner) { super(3); this.activity = owner; this.settings = activity; }
    /**
     * Both texts index RadioPlayer.stations with the saved station index, so that index must stay
     * within the array.
     */
    @Override public final String getPrimaryText() { return RadioPlayer.stations[RadioPlayer.savedStationIndex(this.activity)].subtitle.concat(" · nécessite Internet"); }
    @Override public final String getSecondaryText() { return RadioPlayer.stations[RadioPlayer.savedStationIndex(this.activity)].title; }
    @Override public final boolean isChecked() { return RadioPlayer.playing; }
    @Override public final void onToggled(boolean on) {
        if (on) {
            RadioPlayer.start(this.activity);
            return;
        }
        RadioPlayer.stop();
    }
}
