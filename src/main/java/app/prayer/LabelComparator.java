/*
 * Orders package names by their displayed labels using a locale Collator. Every package compared
 * needs an entry in displayedLabels, which getOthers fills before sorting.
 */
package app.prayer;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

public final class LabelComparator implements Comparator<String>
{
    public final Collator collator;

    public final HashMap displayedLabels;

    public LabelComparator(Collator collator, HashMap displayedLabels)
    {
        this.collator = collator;
        this.displayedLabels = displayedLabels;
    }

    @Override
    public final int compare(String first, String second)
    {
        String firstLabel = (String) displayedLabels.get(first);
        String secondLabel = (String) displayedLabels.
                get(second);
        return collator.compare(firstLabel, secondLabel);
    }
}
