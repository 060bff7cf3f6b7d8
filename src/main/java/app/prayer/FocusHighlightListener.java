/*
 * Updates hint text and layout state as focus moves over buttons. Mode 0 serves MainActivity's nav
 * buttons and any other mode serves PrayerDayActivity's rows. The owner is cast to that activity
 * type, so mode and activity type must match or the cast throws.
 */
package app.prayer;

import android.view.View;

import fr.garroria.tv.MainActivity;
import fr.garroria.tv.PrayerDayActivity;

import java.util.ArrayList;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final int mode;
    public final PrayerActivity owner;
    public final int index;
    public FocusHighlightListener(PrayerActivity owner, int index, int mode) { this.mode = mode; this.owner = owner; this.index = index; }
    /**
     * Gaining focus on nav index 0 turns compact mode on and any other index turns it off; losing
     * focus resets it only for index 0, and the clock is redrawn when it exists.
     */
    @Override public final void onFocusChange(View view, boolean focused) { switch (mode) { case 0:
                    MainActivity mainActivity = (MainActivity) owner;
                    if (focused) {
                        // Example: moving focus from index 0 to index 2 sets compactMode false on
                        // gaining focus at 2, while leaving index 2 later changes nothing.
                        mainActivity.compactMode = index == 0;
                        if (mainActivity.clockText != null)
                            mainActivity.updateClock(false);
                        ArrayList<String> hints = new ArrayList<>();
                        // Index 0 gets an extra Apps hint; buttons 3 to 5 get an "Ouvrir" prefix;
                        // every other index shows its title alone, so navLabels must have an
                        // entry for each index used.
                        if (index == 0) {
                            hints.add(PrayerFormat.okLabel("Horaires et Qibla"));
                            hints.add("▶  Applis");
                        } else if (index == 7) {
                            hints.add(PrayerFormat.okLabel(mainActivity.navLabels[index]));
                        } else if (index >= 3 && index < 6) {
                            // For index 4 the hint reads the OK label of "Ouvrir " followed by
                            // navLabels[4].
                            hints.add(PrayerFormat.okLabel("Ouvrir " + mainActivity.navLabels[index]));
                        } else {
                            if (index == 6) {
                                hints.add(PrayerFormat.okLabel(mainActivity.navLabels[index]));
                            } else {
                                hints.add(PrayerFormat.okLabel(mainActivity.navLabels[index]));
                            }
                        }
                        // The hint bar is rebuilt from this list on each focus gain; losing focus
                        // leaves the last hints in place.
                        mainActivity.populateRow(mainActivity.hintBar, hints);
                    } else if (index == 0) {
                        mainActivity.compactMode = false;
                        if (mainActivity.clockText != null)
                            mainActivity.updateClock(false);
                    }
                    break;
                default:
                    PrayerDayActivity prayerDayActivity = (PrayerDayActivity) owner;
                    if (focused) {
                        // Records the focused row index on the activity; the three hints are the
                        // same for every row.
                        prayerDayActivity.fallbackIndex = index;
                        ArrayList<String> hints = new ArrayList<>();
                        hints.add(PrayerFormat.okLabel("Adhan activé/coupé pour cette prière"));
                        hints.add("▶  Qibla");
                        hints.add("Retour  Accueil");
                        prayerDayActivity.populateRow(prayerDayActivity.hintRow, hints);
                    }
                    break;
            } }
}
