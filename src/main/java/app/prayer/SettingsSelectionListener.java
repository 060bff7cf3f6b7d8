/*
 * Forwards a mosque list choice to the activity's handler as a MosquePickerTask that carries the
 * ids and names lists, the chosen index and the callback task.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class SettingsSelectionListener implements IntConsumer {
    public final SettingsActivity activity;
    public final ArrayList ids;
    public final ArrayList names;
    public final SettingsTask callback;

    public SettingsSelectionListener(SettingsActivity settingsActivity, ArrayList arrayList, ArrayList arrayList2, SettingsTask settingsTask) {
        this.activity = settingsActivity;
        this.ids = arrayList;
        this.names = arrayList2;
        this.callback = settingsTask;
    }

    @Override
    public final void accept(int selectedIndex) {
        SettingsActivity activity = this.activity;
        // Posting defers the work until after the current callback returns.
        activity.handler.post(new MosquePickerTask(activity, this.ids, this.names, selectedIndex, this.callback));
    }
}
