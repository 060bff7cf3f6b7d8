/*
 * Packs one pending UI action into a Runnable to run later. Kinds 0 to 2 act on an
 * AllAppsActivity's favourites, and the settings constructor fixes kind 3 to reopen the adhan
 * picker with a saved scroll state. run dispatches on kind and casts target to the matching
 * activity, so kind and constructor must agree.
 */
package app.prayer;

import android.content.Context;
import android.text.TextUtils;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.SettingsActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeferredAction implements Runnable
{
    /**
     * kind selects the branch in run; position is the favourite slot, or the selected index for
     * the picker.
     */
    public final int kind, position;

    public final PrayerActivity target;

    public final Serializable payload;

    public DeferredAction(SettingsActivity activity, int[] scrollState, int selectedIndex)
    {
        this.kind = 3;
        target = activity;
        payload = scrollState;
        position = selectedIndex;
    }

    public DeferredAction(AllAppsActivity activity, int position, String packageName, int kind)
    {
        this.kind = kind;
        target = activity;
        this.position = position;
        payload = packageName;
    }

    @Override
    public final void run()
    {
        switch(kind)
        {
            case 0: // Swap favourite with previous.
                ((AllAppsActivity) target).swapFavourites
                        (position, position - 1, (String) payload);
                break;
            case 1: // Swap favourite with next.
                ((AllAppsActivity) target).swapFavourites
                        (position, position + 1, (String) payload);
                break;
            case 2: // Replace a favourite with the selected app.
            {
                AllAppsActivity activity = (AllAppsActivity) target;
                // The activity's own list is not modified here, only a copy. position must be
                // inside that list, or set throws.
                ArrayList favourites = new ArrayList(activity.favourites);
                favourites.set(position, (String) payload);
                // This is the same comma-joined format that getFavourites parses.
                activity.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit()
                        .putString("favourites", TextUtils.join(",", favourites))
                        .apply();
                activity.pendingPackage = (String) payload;
                activity.refreshViews();
                break;
            }
            default: // Show adhan picker.
                ((SettingsActivity) target).showAdhanPicker
                        ((int[]) payload, position);
        }
    }
}
