package app.prayer;

import android.view.View;

import java.util.function.IntConsumer;

import fr.garroria.tv.SettingsActivity;

/**
 * OK on a row of a settings pop-up list: hands the chosen index to the list's select callback,
 * then closes the list as Back does.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final IntConsumer select;
    public final int index;

    public DialogDismissListener(SettingsActivity activity, IntConsumer select, int index) {
        this.activity = activity;
        this.select = select;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        // The choice is saved first so the rows redrawn below show it; callbacks that open the
        // next list post it, so it opens after this one is closed. overlayDismiss is Back's "up
        // one level" action, so it is dropped without running.
        select.accept(index);
        // This stops any preview sound the list was playing before the list goes away.
        AppHelpers.stopAndRelease(activity.player);
        activity.player = null;
        // The overlay is removed before the rows become focusable again, so focus cannot land on a
        // row of the closed list.
        activity.root.removeView(activity.overlayLayout);
        activity.overlayLayout = null;
        activity.overlayDismiss = null;
        activity.setItemsFocusable(true);
        activity.refreshItems();
        // Focus goes back to the row at selectedIndex after the rows are redrawn.
        activity.focusItem(activity.selectedIndex);
    }
}
