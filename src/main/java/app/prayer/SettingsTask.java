package app.prayer;

import fr.garroria.tv.SettingsActivity;

/**
 * Deferred work on the settings screen, chosen by mode: 0 redraws the rows once the mosque data
 * has been reloaded, 1 opens the city list again (Back from a city's mosques), 2 fades out the
 * "Enregistré" hint, 3 rebuilds the screen in the colours of the theme just saved.
 */
public final class SettingsTask implements Runnable {
    public final SettingsActivity activity;
    public final int mode;

    /**
     * The mode picks one case in run(); see the class comment.
     */
    public SettingsTask(SettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        // Any mode other than 0, 1 and 2 falls to the theme rebuild, just as 3 does.
        switch (mode) {
            case 0:
                // The mosque label shown on the "Ma mosquée" row comes with the format, so it is
                // taken again from the data just loaded.
                activity.prayerFormat = PrayerActivity.loadTheme(activity);
                activity.refreshItems();
                return;
            case 1:
                activity.loadMosqueList();
                return;
            case 2:
                // Same duration as the fade-in in showSaveHint
                activity.saveHint.animate().alpha(0f).setDuration(200);
                return;
            default:
                // The rebuild starts with initBackground, which applies the saved theme, so every
                // view takes the new colours; the hint is shown on the new views.
                activity.refreshViews();
                activity.showSaveHint();
                return;
        }
    }
}
