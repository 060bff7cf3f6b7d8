package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.function.IntConsumer;

/**
 * Mode 0, from the constructor with the prayers, turns the adhan of the chosen prayer on or off
 * and reopens the "Adhan par prière" list on the same row; mode 1, from the constructor with the
 * option, saves the reminder delay chosen in "Rappel avant la prière".
 */
public final class ReminderSelector implements IntConsumer {
    public final int mode;
    public final SettingsActivity activity;
    public final int[] prayers;
    public final SettingOption option;

    public ReminderSelector(SettingsActivity activity, int[] prayers) {
        // In this mode option stays null, and only the mode 0 branch of accept reads prayers.
        this.mode = 0;
        this.activity = activity;
        this.prayers = prayers;
        this.option = null;
    }

    public ReminderSelector(SettingOption option, SettingsActivity activity) {
        // In this mode prayers stays null, so accept must never take the mode 0 branch.
        this.mode = 1;
        this.option = option;
        this.activity = activity;
        this.prayers = null;
    }

    @Override
    public final void accept(int index) {
        switch (mode) {
            case 0:
                // index is the row of the list; prayers maps it to the prayer number, which makes
                // the key "bell_" plus that number.
                int prayer = prayers[index];
                // The default is the one isBellEnabled reads: on for every prayer except index 1.
                activity.getSharedPreferences("afnon", 0).edit()
                        .putBoolean("bell_" + prayer, !AppHelpers.isBellEnabled(activity, prayer)).apply();
                // apply saves in the background, and the hint shows at once.
                activity.showSaveHint();
                // Posted, so the list opens again once the current one has closed.
                activity.handler.post(new DeferredAction(activity, prayers, index));
                return;
            // Every mode other than 0 is the delay list. index must lie within the option's
            // values, which are cast to int[].
            default:
                // The entries of the list line up with the values of the option: 5, 10, 15, 20,
                // 30 minutes, then 0 for "Désactivé".
                activity.getSharedPreferences("afnon", 0).edit()
                        .putInt("remind", ((int[]) option.values)[index]).apply();
                activity.showSaveHint();
                return;
        }
    }
}
