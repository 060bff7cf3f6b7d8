package app.prayer;

import android.widget.TextView;

/**
 * Updates a prayer time label's color based on its selection state.
 * Selected labels, and every label when not restricted, use the theme's
 * active color; other labels use a light beige.
 */
public final class TextColorSetter implements SelectionListener {

    public final TextView label;
    public final boolean restrictToNextPrayer;

    public TextColorSetter(TextView label, boolean restrictToNextPrayer) {
        this.label = label;
        this.restrictToNextPrayer = restrictToNextPrayer;
    }

    @Override
    public final void onChanged(boolean selected) {
        int textColor;
        // When the label is not restricted to the next prayer it is always highlighted, whatever
        // the selection state.
        if (selected || !restrictToNextPrayer) {
            textColor = AppHelpers.themeActive;
        } else {
            // The colour is ARGB, with 0xFF meaning fully opaque; without that alpha byte the text
            // would be invisible.
            textColor = 0xFFEFE7D6;
        }
        label.setTextColor(textColor);
    }
}
