/*
 * Saves the reciter picked from a list, under a Fajr-specific key or the general voice key, then
 * shows the save hint.
 */
package app.prayer;

import android.content.Context;

import java.util.function.IntConsumer;

public final class VoicePreferenceListener implements IntConsumer {
    public final AdhanSettingsItem owner;
    public final boolean isFajr;
    public VoicePreferenceListener(AdhanSettingsItem owner, boolean isFajr) { this.owner = owner; this.isFajr = isFajr; }
    @Override public final void accept(int which) {
            // The index selects a row of AppHelpers.reciters, whose first column is the value
            // stored; it must be within the table.
            String voice = AppHelpers.reciters[which][0];
            owner.activity.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit()
                    .putString(isFajr ? "voice_fajr" : "voice", voice).apply();
            owner.activity.showSaveHint();
        }
}
