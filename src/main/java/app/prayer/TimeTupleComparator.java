package app.prayer;

import java.util.Comparator;

/**
 * Orders long[] tuples by element 2, largest first; each needs at least three elements.
 */
public final class TimeTupleComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return Long.compare(((long[]) obj2)[2], ((long[]) obj)[2]);
    }
}
