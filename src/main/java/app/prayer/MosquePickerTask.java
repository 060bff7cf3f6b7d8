/*
 * Opens the mosque list for one city. It keeps the MosqueRecord entries whose city equals the
 * chosen one, builds one display line per mosque and preselects the mosque whose id matches the
 * stored id. Picks go to SettingsChoiceListener with the filtered list, and onSelected becomes the
 * overlay's dismiss handler.
 */
package app.prayer;

import fr.garroria.tv.SettingsActivity;

import java.util.ArrayList;

public final class MosquePickerTask implements Runnable
{
    public final SettingsActivity activity;

    public final ArrayList cities, mosques;

    public final int selectedIndex;

    public final SettingsTask onSelected;

    public MosquePickerTask(SettingsActivity activity, ArrayList mosques, ArrayList cities,
            int selectedIndex, SettingsTask onSelected)
    {
        this.activity = activity;
        this.mosques = mosques;
        this.cities = cities;
        this.selectedIndex = selectedIndex;
        this.onSelected = onSelected;
    }

    @Override
    public final void run()
    {
        // selectedIndex must be valid in cities; a mosque matches only on an exact city string.
        String city = (String) cities.get(selectedIndex);
        ArrayList matches = new ArrayList();

        for(MosqueRecord m : (ArrayList<MosqueRecord>) mosques)
            if(m.city.equals(city))
                matches.add(m);

        // Indexes of names and matches line up, so a chosen index maps straight to a MosqueRecord.
        // Example: name "N", an empty address and an active record give "N · écran".
        String[] names = new String[matches.size()];
        int mosqueIndex = -1;

        for(int i = 0; i < names.length; i++)
        {
            MosqueRecord m = (MosqueRecord) matches.get(i);

            String s = m.name;
            String addr = m.address;
            String label = s + (addr.isEmpty() ?
                    "" : " \u00b7 ".concat(addr));
            String active = m.active ?
                    " \u00b7 \u00e9cran" : "";
            names[i] = label + active;

            // Stays -1 when no record is the stored mosque, so nothing is preselected; the stored
            // id is read again for each record.
            if(m.mosqueId == PrayerDataLoader.
                    getMosqueId(activity))
                mosqueIndex = i;
        }

        activity.showOverlayList(city, names, mosqueIndex,
                new SettingsChoiceListener(activity, matches, 1), null);
        activity.overlayDismiss = onSelected;
    }
}
