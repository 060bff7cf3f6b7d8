/*
 * Orders MosqueRecord objects by city and then by name, both through the supplied Collator, so the
 * collator's locale and strength decide which cities or names count as equal and fall through to
 * the next key.
 */
package app.prayer;

import java.text.Collator;
import java.util.Comparator;

public final class CityComparator implements Comparator {
    public final Collator collator;

    public CityComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public final int compare(Object first, Object second) {
        MosqueRecord a = (MosqueRecord) first;
        MosqueRecord b = (MosqueRecord) second;
        int cityCompare = collator.compare(a.city, b.city);

        return cityCompare != 0 ? cityCompare :
                collator.compare(a.name, b.name);
    }
}
