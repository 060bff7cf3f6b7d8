package app.prayer;

import android.widget.TextView;

import fr.garroria.tv.MainActivity;

/**
 * Focus colours of a row button in the radio panel (label and icon), and the panel hints for the
 * button that just took focus.
 */
public final class ThemeColorListener implements SelectionListener {
    public final MainActivity activity;
    public final TextView label;
    public final GlyphView icon;
    public final FocusFrameLayout frame;

    public ThemeColorListener(MainActivity activity, TextView label, GlyphView icon, FocusFrameLayout frame) {
        this.activity = activity;
        this.label = label;
        this.icon = icon;
        this.frame = frame;
    }

    @Override
    public final void onChanged(boolean focused) {
        // Label and icon take the same colour so they change together. The accent is read from
        // AppHelpers on every call, so it follows a newly saved theme.
        int color = focused ? AppHelpers.themeActive : 0xFFEFE7D6;
        label.setTextColor(color);
        icon.setColor(color);
        // Left and Right move focus between the panel buttons by hand, so the hints follow here.
        if (focused) {
            // This happens only on gaining focus. Losing focus leaves the hints to whichever
            // button takes it.
            activity.refreshRadioHints(frame);
        }
    }
}
