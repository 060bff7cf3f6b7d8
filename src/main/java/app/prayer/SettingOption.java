/*
 * Backs one settings row whose text, entries, selection and actions depend on kind: 0 per-prayer
 * adhan, 1 call-screen close delay, 2 screen-off while listening, 3 reminder lead time and 4 clock
 * format. The values array lines up with the entry labels. getProgress turns a stored preference
 * into a position, and onIndexChanged turns a chosen position back into a stored value. Kinds 1, 2
 * and 4 pass 1 to OptionItem and are saved through onIndexChanged. Kinds 0 and 3 pass 0 and open
 * dialogs from onTap.
 */
package app.prayer;

import android.content.Context;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;

public final class SettingOption extends OptionItem {
    /**
     * Values 0 to 4 pick a setting; the text getters treat any other value like 4.
     */
    public final int kind2;
    public final SettingsActivity activity;
    /**
     * activity is used for the preference reads and for the kind 1 and 2 writes; settings opens
     * the dialogs, copies the entry strings and handles the kind 4 write.
     */
    public final SettingsActivity settings;
    // Stored values, in the same order as the entries shown for this kind
    public final Object values;

    public SettingOption(SettingsActivity settings, SettingsActivity activity, int kind) {
        super(kind == 1 || kind == 2 || kind == 4 ? 1 : 0);
        this.kind2 = kind;
        this.activity = activity;
        this.settings = settings;
        // Kind 0 holds the prayer indices that getTitle checks; -1 backs the Jamais entry of kind
        // 2, and 0 backs the Désactivé entry of kind 3.
        this.values = kind == 1 ? new int[]{0, 1, 5, 10} : (kind == 2 ? new int[]{0, 15, -1} : (kind == 3 ? new int[]{5, 10, 15, 20, 30, 0} : (kind == 4 ? new String[]{"system", "12", "24"} : new int[]{0, 2, 3, 4, 5})));
    }

    @Override
    public final String getPrimaryText() {
        switch (kind2) {
            case 0:
                return "OK sur une prière pour activer ou couper son adhan";
            case 1:
                return "Puis retour à ce que vous regardiez";
            case 2:
                return "Économie d'énergie : l'écran s'éteint, la radio continue · une touche le rallume";
            case 3:
                return "Sur l'accueil et par-dessus la vidéo";
            default:
                return "« TV » suit le réglage du téléviseur";
        }
    }

    @Override
    public final String getSecondaryText() {
        switch (kind2) {
            case 0:
                return "Adhan par prière";
            case 1:
                return "Fermer l'écran de l'adhan";
            case 2:
                return "Écran éteint pendant l'écoute";
            case 3:
                return "Rappel avant la prière";
            default:
                return "Horloge";
        }
    }

    @Override
    public void onTap() {
        switch (kind2) {
            case 0:
                settings.showAdhanPicker((int[]) values, 0);
                return;
            case 3:
                // The list preselects the getProgress position and uses the same six labels as
                // getTitle; the choice goes to ReminderSelector.
                settings.showOverlayList("Rappel avant la prière", SettingsActivity.copyStrings(settings, new String[]{"5 min", "10 min", "15 min", "20 min", "30 min", "Désactivé"}), getProgress(), new ReminderSelector(SettingOption.this, SettingOption.this.activity), null);
                return;
            default:
                return;
        }
    }

    @Override
    public String[] getEntries() {
        switch (kind2) {
            case 1:
                return SettingsActivity.copyStrings(settings, new String[]{"Après l'adhan", "1 min", "5 min", "10 min"});
            case 2:
                return SettingsActivity.copyStrings(settings, new String[]{"Avec la veille", "15 min après", "Jamais"});
            case 4:
                return SettingsActivity.copyStrings(settings, new String[]{"TV", "12 h", "24 h"});
            default:
                return super.getEntries();
        }
    }

    @Override
    public void onIndexChanged(int index) {
        switch (kind2) {
            case 1:
                activity.getSharedPreferences("afnon", 0).edit().putInt("call_close", ((int[]) values)[index]).apply();
                return;
            case 2:
                activity.getSharedPreferences("afnon", 0).edit().putInt("radio_dark", ((int[]) values)[index]).apply();
                return;
            case 4:
                settings.getPrefs().edit().putString("clock", ((String[]) values)[index]).apply();
                // apply commits to the in-memory preferences immediately and writes to disk later,
                // so the refresh that follows does not wait on storage.
                settings.refreshTimeFormat();
                return;
            default:
                return;
        }
    }

    @Override
    public int getProgress() {
        switch (kind2) {
            case 1:
                // A stored delay missing from the list, such as 3, shows as the last entry, 10
                // min.
                int m = AppHelpers.getCallCloseTime(activity);
                int idx = 0;
                while (idx < ((int[]) values).length) {
                    if (((int[]) values)[idx] == m) {
                        return idx;
                    }
                    idx++;
                }
                // Unknown value: fall back to the last entry
                return ((int[]) values).length - 1;
            case 2:
                Context ctx = activity;
                int cur = ctx.getSharedPreferences("afnon", 0).getInt("radio_dark", 0);
                int i = 0;
                while (i < ((int[]) values).length) {
                    if (((int[]) values)[i] == cur) {
                        return i;
                    }
                    i++;
                }
                // radio_dark defaults to 0, and an unmatched value selects the first entry.
                return 0;
            case 3:
                int r = AppHelpers.getPrefs(activity).getInt("remind", 15);
                int pos = 0;
                while (pos < ((int[]) values).length) {
                    if (((int[]) values)[pos] == r) {
                        return pos;
                    }
                    pos++;
                }
                // Unknown value: fall back to the 15 min entry
                return 2;
            case 4:
                int progress = Arrays.asList((String[]) values).indexOf(AppHelpers.getPrefs(activity).getString("clock", "24"));
                // An unknown string gives indexOf -1, which is clamped to entry 0 (TV); an unset
                // clock defaults to "24", which is entry 2.
                return Math.max(0, progress);
            default:
                return super.getProgress();
        }
    }

    @Override
    public String getTitle() {
        switch (kind2) {
            case 0:
                ArrayList<String> list = new ArrayList<>();
                int i = 0;
                while (i < ((int[]) values).length) {
                    int prayer = ((int[]) values)[i];
                    // Names are gathered in values order. No bells gives Aucune and all five gives
                    // Toutes; otherwise, bells on 0 and 3, for example, join those two names with
                    // ", ".
                    if (AppHelpers.isBellEnabled(activity, prayer)) {
                        list.add(PrayerFormat.prayerNames()[prayer]);
                    }
                    i++;
                }
                if (list.isEmpty()) {
                    return "Aucune";
                } else if (list.size() == ((int[]) values).length) {
                    return "Toutes";
                } else {
                    return String.join(", ", list);
                }
            case 3:
                // Because getProgress falls back to 2, an unknown remind value reads 15 min.
                return SettingsActivity.copyStrings(settings, new String[]{"5 min", "10 min", "15 min", "20 min", "30 min", "Désactivé"})[getProgress()];
            default:
                return super.getTitle();
        }
    }
}
