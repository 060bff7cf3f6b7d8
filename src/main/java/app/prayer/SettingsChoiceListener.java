package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class SettingsChoiceListener implements IntConsumer {
    public final int mode;
    public final SettingsActivity activity;
    public final ArrayList choices;

    public SettingsChoiceListener(SettingsActivity settingsActivity, ArrayList arrayList, int i) {
        this.mode = i;
        this.activity = settingsActivity;
        this.choices = arrayList;
    }

    @Override
    public final void accept(int position) {
        int i = this.mode;
        ArrayList arrayList = this.choices;
        SettingsActivity settingsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SettingsActivity.accentColor;
                RadioPlayer.selectStation(settingsActivity, (Integer) arrayList.get(position));
                settingsActivity.showSaveHint();
                break;
            default:
                int i3 = SettingsActivity.accentColor;
                settingsActivity.getClass();
                PrayerDataLoader.setMosqueId(settingsActivity, ((MosqueRecord) arrayList.get(position)).mosqueId);
                settingsActivity.reloadData();
                break;
        }
    }
}
