/*
 * Implements SelectionListener so that a TextView's text colour follows focus: onChanged paints
 * AppHelpers.themeActive when focused and 0xFFEFE7D6 otherwise.
 */
package app.prayer;

import android.widget.TextView;

/**
 * Couleur du texte selon l'état de focus.
 */
public final class ColorSetter implements SelectionListener {

    public final int kind;
    public final TextView label;

    public ColorSetter(TextView textView, int kind) {
        this.kind = kind;
        this.label = textView;
    }

    @Override
    public final void onChanged(boolean focused) {
        // Every branch, default included, applies the same rule, so kind does not change the
        // resulting colour; themeActive is read at each call, so a later theme value shows on the
        // next focus event.
        switch (kind) {
            case 0: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 1: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 2: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 3: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 4: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            default: {
                label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
        }
    }
}
