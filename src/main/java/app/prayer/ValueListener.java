/*
 * Listener whose meaning depends on mode and on what owner and target hold. onChanged recolours
 * the AllAppsActivity countdown in mode 0 and rebinds a SettingsActivity option in other modes.
 * saveInput expects a SettingItem owner and a SettingsActivity target, stores the screen url in
 * mode 2 and the API key otherwise, then reloads.
 */
package app.prayer;

import android.content.Context;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.SettingsActivity;

public final class ValueListener implements SelectionListener {
    public final int mode;
    public final Object owner;
    public final Object target;

    public ValueListener(Object owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onChanged(boolean focused) {
        switch (mode) {
            case 0:
                AllAppsActivity allAppsActivity = (AllAppsActivity) owner;
                GlyphView glyphView = (GlyphView) target;
                // Focused parts take the theme's active colour; unfocused, the label and glyph
                // take the light theme colour while the value takes a fixed ARGB colour.
                allAppsActivity.countdownLabel.setTextColor(focused ? AppHelpers.themeActive : AppHelpers.themeLight);
                allAppsActivity.countdownValue.setTextColor(focused ? AppHelpers.themeActive : -1054762);
                glyphView.setColor(focused ? AppHelpers.themeActive : AppHelpers.themeLight);
                break;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) owner;
                OptionItem optionItem = (OptionItem) target;
                settingsActivity.bindItem(optionItem, focused);
                break;
        }
    }

    public void saveInput(String text) {
        SettingItem settingItem = (SettingItem) this.owner;
        SettingsActivity settingsActivity = (SettingsActivity) target;
        switch (mode) {
            case 2:
                // setScreenUrl clears the screen data and the cache before the reload.
                PrayerDataLoader.setScreenUrl(settingsActivity, text);
                settingItem.activity.reloadData();
                break;
            default:
                // A null text is stored as empty, which getApiKey treats as unset; removing m_at
                // makes refresh's freshness test fail, so the mosque data is fetched again with
                // the new key.
                settingsActivity.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putString("api_key", text == null ? "" : text.trim()).remove("m_at").apply();
                settingItem.activity.reloadData();
                break;
        }
    }
}
