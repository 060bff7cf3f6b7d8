package app.prayer;

import android.content.Intent;
import android.view.View;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.PrayerDayActivity;

public final class AllAppsClickListener implements View.OnClickListener {
    public final int mode;
    public final AllAppsActivity activity;

    public AllAppsClickListener(AllAppsActivity allAppsActivity, int i) {
        this.mode = i;
        this.activity = allAppsActivity;
    }

    // ################## 0 : BACK closes the grid, otherwise opens the prayer day screen
    @Override
    public final void onClick(View view) {
        int i = this.mode;
        AllAppsActivity allAppsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = AllAppsActivity.START_INDEX;
                allAppsActivity.finish();
                return;
            default:
                int i3 = AllAppsActivity.START_INDEX;
                allAppsActivity.startActivity(new Intent(allAppsActivity, PrayerDayActivity.class));
                return;
        }
    }
}
