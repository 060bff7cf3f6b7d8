package util;

/**
 * A calendar day, month counted from 1 (January) to 12.
 */
public final class CalendarDate {
    public final int year;
    /**
     * Months are 1-based here; PrayerCalculator subtracts 1 for Calendar.
     */
    public final int month;
    public final int day;

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
