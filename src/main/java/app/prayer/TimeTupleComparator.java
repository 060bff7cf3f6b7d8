/*
 * Sorts long[] tuples by element 2, largest first, since arguments are swapped.
 */
package app.prayer;

import java.util.Comparator;

public final class TimeTupleComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return Long.compare(((long[]) second)[2], ((long[]) first)[2]);
    }
}
