package app.prayer;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts MosqueRecords by city, then by name within a city, both through the collator.
 */
public final class CityComparator implements Comparator {
    public final Collator collator;

    public CityComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public final int compare(Object obj2, Object obj) {
        MosqueRecord a = (MosqueRecord) obj2;
        MosqueRecord b = (MosqueRecord) obj;
        // Records with equal cities stay next to each other, which the city-list building relies
        // on.
        int cityCompare = collator.compare(a.city, b.city);

        return cityCompare != 0 ? cityCompare :
                collator.compare(a.name, b.name);
    }
}
