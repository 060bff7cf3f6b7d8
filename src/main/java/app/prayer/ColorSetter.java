package app.prayer;

import android.widget.TextView;

import fr.garroria.tv.AlarmActivity;
import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.MainActivity;
import fr.garroria.tv.NowActivity;

/**
 * Couleur du texte selon l'état de focus.
 */
public final class ColorSetter implements SelectionListener {

    /**
     * kind picks the switch branch; every branch currently applies the same two colours.
     */
    public final int kind;
    public final TextView label;

    public ColorSetter(TextView textView, int kind) {
        this.kind = kind;
        this.label = textView;
    }

    /**
     * Focused labels take the current theme accent; unfocused ones fall back to the fixed cream
     * 0xFFEFE7D6.
     */
    @Override
    public final void onChanged(boolean focused) {
        switch (kind) {
            // The static read on each branch is never used; only setTextColor affects the label.
            case 0: {
                int alarmState = AlarmActivity.ZERO;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 1: {
                int startIndex = AllAppsActivity.START_INDEX;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 2: {
                int mainMode = MainActivity.defaultMode;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 3: {
                int mainMode = MainActivity.defaultMode;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 4: {
                int mainMode = MainActivity.defaultMode;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            // Any kind outside 0–4 lands here with the same colouring.
            default: {
                int unset = NowActivity.UNSET;
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
        }
    }
}
