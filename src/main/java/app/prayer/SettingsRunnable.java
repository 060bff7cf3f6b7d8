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

    // ################## 0 shows the day picker; otherwise opens the CHOICE LIST of the station kind given by the index
    @Override
    public final void run() {
        int i = this.mode;
        int i2 = this.index;
        Object obj = this.target;
        switch (i) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) obj;
                int i3 = SettingsActivity.accentColor;
                settingsActivity.showDayPicker(i2);
                return;
            default:
                SettingItem settingItem = (SettingItem) obj;
                SettingsActivity settingsActivity2 = settingItem.activity;
                boolean z = i2 == 1;
                ActionTask settingItemAction = new ActionTask(settingItem, 8);
                int i4 = SettingsActivity.accentColor;
                ArrayList arrayList = new ArrayList();
                for (int i5 = 0; i5 < RadioPlayer.stations.length; i5++) {
                    if (RadioPlayer.stations[i5].live == z) {
                        arrayList.add(Integer.valueOf(i5));
                    }
                }
                String[] strArr = new String[arrayList.size()];
                int savedIndex = RadioPlayer.savedStationIndex(settingsActivity2);
                int i6 = -1;
                for (int i7 = 0; i7 < strArr.length; i7++) {
                    RadioStation radioStation = RadioPlayer.stations[((Integer) arrayList.get(i7)).intValue()];
                    PrayerFormat prayerFormat = settingsActivity2.prayerFormat;
                    prayerFormat.getClass();
                    strArr[i7] = PrayerFormat.stationLabel(radioStation);
                    if (((Integer) arrayList.get(i7)).intValue() == savedIndex) {
                        i6 = i7;
                    }
                }
                PrayerFormat prayerFormat2 = settingsActivity2.prayerFormat;
                prayerFormat2.getClass();
                settingsActivity2.showOverlayList((new String[]{"Radios coraniques", "Récitateurs"})[z ? 1 : 0], strArr, i6, new SettingsChoiceListener(settingsActivity2, arrayList, 0), null);
                settingsActivity2.overlayDismiss = settingItemAction;
                return;
        }
    }
}
