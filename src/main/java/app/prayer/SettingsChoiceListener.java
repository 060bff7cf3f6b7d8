/*
 * List-choice handler for SettingsActivity: the chosen position indexes the choices list, which
 * holds station indexes in mode 0 and MosqueRecord entries in any other mode.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class SettingsChoiceListener implements IntConsumer {
    public final int mode;
    public final SettingsActivity activity;
    public final ArrayList choices;

    public SettingsChoiceListener(SettingsActivity activity, ArrayList choices, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public final void accept(int position) {
        SettingsActivity settingsActivity = this.activity;
        switch (mode) {
            case 0:
                // The cast requires Integer elements, as SettingsRunnable builds them.
                RadioPlayer.selectStation(settingsActivity, (Integer) choices.get(position));
                settingsActivity.showSaveHint();
                break;
            default:
                // setMosqueId clears the old mosque's stored data before reloadData runs, so the
                // reload starts without it.
                PrayerDataLoader.setMosqueId(settingsActivity, ((MosqueRecord) choices.get(position)).mosqueId);
                settingsActivity.reloadData();
                break;
        }
    }
}
