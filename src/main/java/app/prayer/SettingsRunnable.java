/*
 * Deferred settings work posted to the activity's handler: mode 0 reopens the day picker at the
 * given index, and other modes build a radio station list filtered by that index and show it as an
 * overlay.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;

public final class SettingsRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;

    public SettingsRunnable(Object obj, int i, int i2) {
        this.mode = i2;
        this.target = obj;
        this.index = i;
    }

    // Mode 0 shows the day picker; otherwise opens the station list of the kind given by the index
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                settingsActivity.showDayPicker(index);
                return;
            default:
                SettingItem settingItem = (SettingItem) target;
                SettingsActivity settingsActivity2 = settingItem.activity;
                // Index 1 selects live stations and any other value selects non-live ones; the
                // same flag picks the title, 'Récitateurs' for live and 'Radios coraniques'
                // otherwise.
                boolean live = index == 1;
                ActionTask settingItemAction = new ActionTask(settingItem, 8);
                // Positions in stationIndexes line up with labels, so a list position maps back to
                // the global station index that SettingsChoiceListener saves.
                ArrayList stationIndexes = new ArrayList();
                for (int i = 0; i < RadioPlayer.stations.length; i++) {
                    if (RadioPlayer.stations[i].live == live) {
                        stationIndexes.add(Integer.valueOf(i));
                    }
                }
                String[] labels = new String[stationIndexes.size()];
                int savedIndex = RadioPlayer.savedStationIndex(settingsActivity2);
                // selected stays -1 when the saved station is of the other kind, for example a
                // non-live station saved while the live list is open.
                int selected = -1;
                for (int i = 0; i < labels.length; i++) {
                    RadioStation radioStation = RadioPlayer.stations[((Integer) stationIndexes.get(i)).intValue()];
                    labels[i] = PrayerFormat.stationLabel(radioStation);
                    if (((Integer) stationIndexes.get(i)).intValue() == savedIndex) {
                        selected = i;
                    }
                }
                settingsActivity2.showOverlayList((new String[]{"Radios coraniques", "Récitateurs"})[live ? 1 : 0], labels, selected, new SettingsChoiceListener(settingsActivity2, stationIndexes, 0), null);
                // overlayDismiss is set after showOverlayList, storing the item's ActionTask in
                // mode 8 as this overlay's dismiss action.
                settingsActivity2.overlayDismiss = settingItemAction;
                return;
        }
    }
}
