package app.prayer;

import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Focus colour of a row in a settings pop-up list. When the list has a change callback, focusing
 * a row passes its index to it, which plays the preview while browsing.
 */
public final class FocusTextColorizer implements SelectionListener {
    public final TextView label;
    /** The row holding the saved value; its fill and font are set by the list itself. */
    public final boolean selected;
    /** Null when the list has no preview. */
    public final IntConsumer change;
    public final int index;

    public FocusTextColorizer(TextView label, boolean selected, IntConsumer change, int index) {
        this.label = label;
        this.selected = selected;
        this.change = change;
        this.index = index;
    }

    @Override
    public final void onChanged(boolean focused) {
        // Runs on both gaining and losing focus, so a row that loses focus always goes back to the
        // light default text colour.
        label.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
        // Only gaining focus calls the preview; leaving a row calls nothing.
        if (focused && change != null) {
            change.accept(index);
        }
    }
}
