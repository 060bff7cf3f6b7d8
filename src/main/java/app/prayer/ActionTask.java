/*
 * Wraps one deferred UI action as a Runnable. The kind value picks a branch of the switch, and
 * target is cast to the type that branch expects, so a kind paired with the wrong target type
 * throws ClassCastException when run. The branches finish an activity, shrink or fade a view, hide
 * an overlay, redraw, move focus, tap a setting item, and re-check a prayer screen's settings
 * signature.
 */
package app.prayer;

import android.view.View;
import android.widget.LinearLayout;

import fr.garroria.tv.AlarmActivity;
import fr.garroria.tv.NowActivity;
import fr.garroria.tv.SettingsActivity;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * Always builds a kind 2 task, so running it shrinks view; the format argument is not kept.
     */
    public ActionTask(View view, PrayerFormat prayerFormat) {
        this.kind = 2;
        this.target = view;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (kind) {
            case 0:
                ((AlarmActivity) obj).finish();
                return;
            case 1:
                ((NowActivity) obj).finish();
                return;
            case 2:
                View view = (View) obj;
                // With the pivot at the left edge, the view collapses toward its left side, and
                // the null interpolator makes the 12000 ms shrink linear.
                view.setPivotX(0.0f);
                view.animate().scaleX(0.0f).setDuration(12000L).setInterpolator(null).start();
                return;
            case 3:
                ((PrayerOverlay) obj).hide();
                return;
            case 4:
                ((EqualizerView) obj).invalidate();
                return;
            case 5:
                PrayerActivity prayerActivity = (PrayerActivity) obj;
                // If the activity is already finishing or destroyed when this runs, nothing
                // happens.
                if (!prayerActivity.isFinishing() && !prayerActivity.isDestroyed()) {
                    // A differing signature means settings changed since the screen was built, so
                    // the intent is reprocessed with null and the views are rebuilt; otherwise
                    // only onSettingsChanged runs.
                    if (!AppHelpers.getSettingsSignature(prayerActivity).equals(prayerActivity.settingsSignature)) {
                        prayerActivity.handleIntent(null);
                        prayerActivity.refreshViews();
                        return;
                    }
                    prayerActivity.onSettingsChanged();
                    return;
                }
                return;
            case 6:
                ((LinearLayout) obj).animate().alpha(0.0f).setDuration(1500L).start();
                return;
            case 7:
                ((FocusFrameLayout) obj).requestFocus();
                return;
            case 8:
                ((SettingItem) obj).onTap();
                return;
            // Any unlisted kind, 9 included, expects a SettingItem: its activity's items are
            // rebuilt, and focus returns to selectedIndex unless categoryFocused is set.
            default:
                SettingsActivity settingsActivity = ((SettingItem) obj).activity;
                settingsActivity.refreshItems();
                if (!settingsActivity.categoryFocused) {
                    settingsActivity.focusItem(settingsActivity.selectedIndex);
                    return;
                }
                return;
        }
    }

    public ActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
