package app.prayer;

import android.view.View;

import fr.garroria.tv.AllAppsActivity;

public final class AllAppsFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final AllAppsActivity activity;

    public AllAppsFocusListener(AllAppsActivity allAppsActivity, int i) {
        this.mode = i;
        this.activity = allAppsActivity;
    }

    // ################## shows the header text of the focused button
    @Override
    public final void onFocusChange(View view, boolean z) {
        int i = this.mode;
        AllAppsActivity allAppsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = AllAppsActivity.START_INDEX;
                if (z) {
                    allAppsActivity.prayerFormat.getClass();
                    allAppsActivity.prayerFormat.getClass();
                    allAppsActivity.setHeader("Retour", "Retour  Accueil");
                    break;
                }
                break;
            default:
                int i3 = AllAppsActivity.START_INDEX;
                if (z) {
                    allAppsActivity.prayerFormat.getClass();
                    allAppsActivity.prayerFormat.getClass();
                    allAppsActivity.setHeader("Horaires et Qibla", PrayerFormat.okLabel("Horaires et Qibla"));
                    break;
                }
                break;
        }
    }
}
