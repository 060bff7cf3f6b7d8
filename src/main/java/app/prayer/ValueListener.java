package app.prayer;

import java.util.concurrent.ExecutorService;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.SettingsActivity;

public final class ValueListener implements SelectionListener {
    public final int mode;
    public final Object owner;
    public final Object target;

    public ValueListener(Object obj, Object obj2, int i) {
        this.mode = i;
        this.owner = obj;
        this.target = obj2;
    }

    // ################## repaints the countdown or the option item according to the state
    @Override
    public void onChanged(boolean z) {
        int i = this.mode;
        Object obj = this.target;
        Object obj2 = this.owner;
        switch (i) {
            case 0:
                AllAppsActivity allAppsActivity = (AllAppsActivity) obj2;
                IconView3 iconView3 = (IconView3) obj;
                allAppsActivity.countdownLabel.setTextColor(z ? AppHelpers.themeActive : AppHelpers.themeLight);
                allAppsActivity.countdownValue.setTextColor(z ? AppHelpers.themeActive : -1054762);
                iconView3.setColor(z ? AppHelpers.themeActive : AppHelpers.themeLight);
                break;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) obj2;
                OptionItem optionItem = (OptionItem) obj;
                int i3 = SettingsActivity.accentColor;
                settingsActivity.bindItem(optionItem, z);
                break;
        }
    }

    public void saveInput(String str) {
        int i = this.mode;
        Object obj = this.target;
        SettingItem settingItem = (SettingItem) this.owner;
        SettingsActivity settingsActivity = (SettingsActivity) obj;
        switch (i) {
            case 2:
                PrayerDataLoader.setScreenUrl(settingsActivity, str);
                SettingsActivity settingsActivity2 = settingItem.activity;
                int i2 = SettingsActivity.accentColor;
                settingsActivity2.reloadData();
                break;
            default:
                ExecutorService executorService = PrayerDataLoader.executor;
                settingsActivity.getSharedPreferences("afnon", 0).edit().putString("api_key", str == null ? "" : str.trim()).remove("m_at").apply();
                SettingsActivity settingsActivity3 = settingItem.activity;
                int i3 = SettingsActivity.accentColor;
                settingsActivity3.reloadData();
                break;
        }
    }
}
