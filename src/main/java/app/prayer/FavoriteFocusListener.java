package app.prayer;

import android.view.View;

import fr.garroria.tv.AllAppsActivity;

/**
 * Shows the focused app in the footer of the app grid: its name, then its place among the
 * favourites, or the OK hint for an app that is not a favourite.
 */
public final class FavoriteFocusListener implements View.OnFocusChangeListener {
    public final AllAppsActivity activity;
    public final String label;
    /** Position in the favourites, -1 for an app that is not one. */
    public final int favIndex;

    public FavoriteFocusListener(AllAppsActivity activity, String label, int favIndex) {
        this.activity = activity;
        this.label = label;
        this.favIndex = favIndex;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // favIndex 0 reads "Favori n° 1". Losing focus changes nothing, so the footer keeps
            // its text until the next row gains focus.
            activity.setHeader(label, favIndex >= 0 ? "Favori n\u00b0 " + (favIndex + 1) : PrayerFormat.okLabel("Ouvrir"));
        }
    }
}
