package app.prayer;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the settings list. kind tells SettingsActivity how to draw the row and what OK does:
 * 0 choice (value label and chevron, OK runs onTap), 1 options (a pill of entries edited with ◀▶),
 * 2 steps (− value +, from getSelected to getCount), 3 switch (a toggle flipped by OK).
 * SettingsActivity creates the views and stores them here; subclasses supply the texts and the
 * stored values.
 */
public abstract class OptionItem {
    /**
     * One of 0 to 3, as listed above; it never changes for the row.
     */
    public final int kind;
    // The row frame that takes focus; it is replaced every time the rows are rebuilt.
    public FocusFrameLayout owner;
    /**
     * Set by SettingsActivity on each rebuild, like owner; null until the row is first bound.
     */
    public TextView titleView, summaryView;
    // Control area on the right of the row, refilled on every bind
    public LinearLayout container;

    public OptionItem(int kind) {
        this.kind = kind;
    }

    /** Heading of the row. */
    public abstract String getSecondaryText();

    /** Summary line under the heading; an empty text hides the line. */
    public String getPrimaryText() {
        return "";
    }

    /** Current value shown on the right of a choice row. */
    public String getTitle() {
        return "";
    }

    /** Labels of an options row, in index order. */
    public String[] getEntries() {
        // Empty by default, so an options row must override it to show any entries.
        return new String[0];
    }

    /** Stored index of an options row. */
    public int getProgress() {
        return 0;
    }

    /** Saves the index chosen on an options row. */
    public void onIndexChanged(int index) {
    }

    /** Stored value of a steps row. */
    public int getKindValue() {
        return 0;
    }

    /** Lowest value of a steps row. */
    public int getSelected() {
        return 0;
    }

    /** Highest value of a steps row, included. */
    public int getCount() {
        return 0;
    }

    /** Label shown for a value of a steps row. */
    public String getLabelAt(int value) {
        // A plain number by default; override it to add a unit or a word.
        return String.valueOf(value);
    }

    /** Saves the value chosen on a steps row. */
    public void onLevelChanged(int value) {
    }

    /** State of a switch row. */
    public boolean isChecked() {
        return false;
    }

    /** Saves the new state of a switch row. */
    public void onToggled(boolean on) {
    }

    /** OK on a choice row: opens its list, dialog or screen. */
    public void onTap() {
    }
}
