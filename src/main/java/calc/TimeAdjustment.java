package calc;

/**
 * A signed offset added to a calculated time, given as hours, minutes, seconds and milliseconds.
 */
public final class TimeAdjustment {
    public final long millis;

    public TimeAdjustment(int hours, int minutes, int seconds, int millis) {
        // The arithmetic is long from the first product. For example, (0, 1, 0, 0) gives 60000.
        this.millis = ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
    }
}
