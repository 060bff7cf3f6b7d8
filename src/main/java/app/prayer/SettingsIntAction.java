/*
 * Callback for settings pickers that runs one of four actions by mode and casts target to the type
 * that mode expects: SettingsActivity for 0, SettingItem for 1 and 2, and AdhanSettingsItem for
 * any other mode.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.function.IntConsumer;

public final class SettingsIntAction implements IntConsumer {
    public final int mode;
    public final Object target;

    public SettingsIntAction(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    // Handles a choice from a settings list: alarm day toggle, station list, theme, adhan preview
    @Override
    public final void accept(int i) {
        switch (mode) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                // alarm_days is a seven-day bitmask; the chosen bit is flipped, so 0b0000101 with
                // i = 2 gives 0b0000001, and & 127 keeps only the low seven bits.
                int alarmDays = AppHelpers.getAlarmDays(settingsActivity) ^ (1 << i);
                settingsActivity.getSharedPreferences("afnon", 0).edit().putInt("alarm_days", alarmDays & 127).apply();
                // apply updates the in-memory preferences at once, so the rescheduling reads the
                // new mask; the day picker is then reopened through the handler at the same index.
                AppHelpers.scheduleNextAlarm(settingsActivity);
                settingsActivity.showSaveHint();
                settingsActivity.handler.post(new SettingsRunnable(settingsActivity, i, 0));
                return;
            case 1:
                SettingItem settingItem = (SettingItem) target;
                // The choice is passed through the handler to open the station list of that kind.
                settingItem.activity.handler.post(new SettingsRunnable(settingItem, i, 1));
                return;
            case 2:
                SettingsActivity settingsActivity2 = ((SettingItem) target).activity;
                // Column 0 of the chosen theme row is stored as the theme key, and a SettingsTask
                // in mode 3 then runs on the handler.
                settingsActivity2.getPrefs().edit().putString("theme", (String) AppHelpers.themes[i][0]).apply();
                settingsActivity2.handler.post(new SettingsTask(settingsActivity2, 3));
                return;
            default:
                AdhanSettingsItem adhanSettingsItem = (AdhanSettingsItem) target;
                SettingsActivity settingsActivity3 = adhanSettingsItem.activity;
                String str = AppHelpers.reciters[i][0];
                // The previous preview is stopped and released before a new one starts, so
                // settingsActivity.player holds a single player at a time.
                AppHelpers.stopAndRelease(settingsActivity3.player);
                settingsActivity3.player = AppHelpers.playAdhan(settingsActivity3, str);
                return;
        }
    }
}
