/*
 * Refreshes the main screen's radio controls whenever the player reports a change. Both callbacks
 * ignore their argument and call the same update, so playing-flag and state-code notifications
 * have the same effect.
 */
package app.prayer;

import fr.garroria.tv.MainActivity;

public final class MainRefreshListener implements SelectionListener, IntListener {
    public final MainActivity activity;
    public MainRefreshListener(MainActivity activity) { this.activity = activity; }
    @Override public void onChanged(boolean playing) {
        this.activity.updateRadioUi();
    }

    @Override public void onSelect(int state) {
        this.activity.updateRadioUi();
    }
}
