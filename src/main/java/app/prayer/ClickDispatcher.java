package app.prayer;

import android.content.Intent;
import android.view.View;

/**
 * Opens what a tile or button points to. Mode 0 (app grid) and mode 2 (home favourite) launch the
 * package held in target; mode 1 starts the TV inputs intent held in target.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final PrayerActivity owner;
    public final Object target;

    public ClickDispatcher(PrayerActivity owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 1:
                // Like the TV-input key on the home screen: a new task, and a missing screen is
                // ignored.
                owner.startIntentSafely(((Intent) target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                // Every mode other than 1 takes this branch, so target must then be a String or
                // null.
                String packageName = (String) target;
                // An empty favourite slot has no package and does nothing.
                if (packageName != null) {
                    AppRegistry.launchPackage(owner, packageName);
                }
                break;
        }
    }
}
