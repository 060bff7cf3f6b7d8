/*
 * Focus handler for AllAppsActivity that rewrites the header when its view gains focus: mode 0
 * shows the back-to-home text, and any other mode shows the prayer-times-and-Qibla text with its
 * label from PrayerFormat.okLabel.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.AllAppsActivity;

public final class AllAppsFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final AllAppsActivity activity;

    public AllAppsFocusListener(AllAppsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (mode) {
            case 0:
                // Losing focus changes nothing, and the header keeps its last text until a view
                // with this listener gains focus.
                if (focused) {
                    activity.setHeader("Retour", "Retour  Accueil");
                    break;
                }
                break;
            default:
                if (focused) {
                    activity.setHeader("Horaires et Qibla", PrayerFormat.okLabel("Horaires et Qibla"));
                    break;
                }
                break;
        }
    }
}
