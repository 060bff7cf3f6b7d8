/*
 * Handles picks in a sound list, either saving the chosen sound or playing it as a preview. The
 * two constructors take the same values in a different order, and that order alone sets the mode.
 */
package app.prayer;

import android.content.Context;

import fr.garroria.tv.SettingsActivity;

import java.util.function.IntConsumer;

public final class SoundSelectionListener implements IntConsumer {
    public final int mode;
    public final SettingItem owner;
    public final SettingsActivity activity;
    public final String[] soundNames;
    /**
     * Argument order (owner, activity, names) gives mode 0, which saves the choice.
     */
    public SoundSelectionListener(SettingItem owner, SettingsActivity activity, String[] soundNames) { this.mode = 0; this.owner = owner; this.activity = activity; this.soundNames = soundNames; }
    /**
     * The index must fall within soundNames; mode 0 stores the name under "alarm_sound" with
     * apply, which writes in the background, then shows the save hint.
     */
    @Override public final void accept(int index) { int mode = this.mode; Context activity = this.activity; String[] soundNames = this.soundNames; SettingItem owner = this.owner; switch (mode) { case 0:
                    String s = soundNames[index];
                    activity.getSharedPreferences("afnon", Context.MODE_PRIVATE)
                            .edit().putString("alarm_sound", s).apply();
                    owner.activity.showSaveHint();
                    break;
                default:
                    // The previous preview is stopped before a new one starts, and the new player
                    // is kept on the owner's activity so the next pick can stop it.
                    AppHelpers.stopAndRelease(owner.activity.player);
                    // The name "dua" plays the bundled dua asset; any other name is passed to
                    // playAdhan.
                    owner.activity.player = "dua".equals(soundNames[index])
                            ? AppHelpers.playAsset(activity, "dua/dua.mp3")
                            : AppHelpers.playAdhan(activity, soundNames[index]);
                    break;
            } }
    /**
     * Argument order (owner, names, activity) gives mode 1, which plays a preview.
     */
    public SoundSelectionListener(SettingItem owner, String[] soundNames, SettingsActivity activity) { this.mode = 1; this.owner = owner; this.soundNames = soundNames; this.activity = activity; }
}
