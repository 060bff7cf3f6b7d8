package app.prayer;

import fr.garroria.tv.SettingsActivity;

/**
 * Settings row that shows the current adhan voice preference.
 * {@code fajrOnly} selects between the Fadjr voice and the general adhan voice.
 */
public final class AdhanSettingsItem extends OptionItem {

    public final boolean fajrOnly;
    public final SettingsActivity activity;

    /** Creates the adhan voice row for either the Fadjr-only or general adhan voice. */
    public AdhanSettingsItem(SettingsActivity activity, boolean fajrOnly) {
        // 0 is passed for every instance of this row, whichever voice setting it shows.
        super(0);
        this.fajrOnly = fajrOnly;
        this.activity = activity;
    }

    /** Returns the current adhan voice preference name. */
    @Override
    public final String getTitle() {
        return AppHelpers.getSoundDisplayName(activity.prayerFormat, AppHelpers.getVoicePreference(activity, fajrOnly));
    }

    @Override
    public final String getPrimaryText() {
        if (fajrOnly) {
            // The Fadjr row names the extra phrase in the dawn call, "prayer is better than
            // sleep".
            return "De pr\u00e9f\u00e9rence avec \u00ab as-sal\u00e2tou khayroun mina n-nawm \u00bb";
        }
        return "Toutes les pri\u00e8res sauf Fadjr \u00b7 s'\u00e9coute en parcourant la liste";
    }

    @Override
    public final String getSecondaryText() {
        if (fajrOnly) {
            return "Adhan du Fadjr";
        }
        return "Voix de l'adhan";
    }

    /** Opens the selection overlay for this setting's adhan voice. */
    @Override
    public final void onTap() {
        String[][] reciters = AppHelpers.reciters;
        // The list length is fixed at 17; reciters must have at least that many rows, or the loops
        // below fail at runtime.
        String[] items = new String[17];
        for (int i = 0; i < 17; i++)
            items[i] = AppHelpers.getSoundDisplayName(activity.prayerFormat, reciters[i][0]);
        String overlayTitle = getSecondaryText();
        String currentValue = AppHelpers.getVoicePreference(activity, fajrOnly);
        // If the stored voice matches none of the reciters, the overlay falls back to selecting
        // the first entry.
        int currentIndex = 0;
        for (int i = 0; i < 17; i++)
            if (reciters[i][0].equals(currentValue)) {currentIndex = i; break;}
        // The current index marks the preselected item; the listener receives the chosen voice for
        // this row's fajrOnly setting.
        activity.showOverlayList(overlayTitle, items, currentIndex,
                new VoicePreferenceListener(this, fajrOnly),
                new SettingsIntAction(this, 3));
    }
}
