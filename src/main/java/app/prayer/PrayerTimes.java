/*
 * Computes one day's prayer schedule for the given date. Each time comes from the stored minutes
 * in PrayerInfo, or from an astronomical PrayerCalculator for the saved coordinates where a stored
 * minute is negative. From these it derives the current and next prayer and tomorrow's Fajr. It
 * also derives a Hijri date corrected by a saved day offset and by stored lunar month starts, and
 * the qibla bearing. All the work happens in the constructor into final fields, with timeAt and
 * noonMillis turning minute counts and days into Date and millisecond values.
 */
package app.prayer;

import android.content.Context;
import android.icu.util.IslamicCalendar;

import calc.CalcParams;
import geo.Coordinates;
import calc.PrayerCalculator;
import calc.TimeAdjustment;
import util.AngleUtils;
import util.CalendarDate;

import java.util.Calendar;
import java.util.Date;

public final class PrayerTimes
{
    public final Date zawal;
    public final Date sunset;
    public final Date nextPrayerTime;
    /**
     * Index order in both arrays is 0 Fajr, 1 sunrise, 2 Dhuhr, 3 Asr, 4 Maghrib, 5 Isha.
     * prayerTimes[0] can hold tomorrow's Fajr once all of today's prayers are past.
     */
    public final Date[] prayerTimes;
    /**
     * Same slots, filled from the stored start-of-period minutes.
     */
    public final Date[] adjustedTimes;
    public final int nextPrayerIndex;
    public final int currentIndex;
    public final int hijriDay;
    public final int hijriMonth;
    public final int hijriYear;
    public final double qiblaDirection;
    public final boolean allTimesValid;
    public final boolean isRamadan;
    public final boolean isFriday;
    public final Date nextFajr;

    public PrayerTimes(Context context, Date date)
    {
        PrayerInfo info = PrayerDataLoader.getPrayerInfo(context);

        // Whole days added to the calculated Hijri date; the value may be negative.
        int hijriOffset = context.getSharedPreferences
                ("afnon", Context.MODE_PRIVATE).
                getInt("hijri_offset", 0);

        prayerTimes = new Date[6];

        adjustedTimes = new Date[6];

        Coordinates coords;

        // Both coordinates must be numbers; otherwise a fixed default position is used for both
        // the calculation and the qibla.
        if(!Double.isNaN(info.latitude) && !Double.isNaN(info.longitude))
            coords = new Coordinates(info.latitude, info.longitude);
        else coords = new Coordinates
                (-21.339696, 55.474952);

        // Fallback calculation settings: Fajr and Isha twilight angles of 18 and 17 degrees, with
        // the other values selecting options of the calc package.
        CalcParams params = new CalcParams();
        params.defaultAdjust = new TimeAdjustment(0, 0, 0, 0);
        params.fajrAngle = 18.0;
        params.ishaAngle = 17.0;
        params.juristicMethod = 1;
        params.dhuhrAdjust = new TimeAdjustment(0, 1, 0, 0);
        params.highLatsMethod = 2;

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        // Calendar months are 0-based, while CalendarDate takes 1 to 12.
        CalendarDate todayDate = new CalendarDate
                (dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH) + 1,
                dateCalendar.get(Calendar.DAY_OF_MONTH));

        PrayerCalculator calculator = new PrayerCalculator
                (coords, todayDate, params);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        isFriday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;

        int fajrMinute = info.fajr;
        prayerTimes[0] = timeAt
                (date, fajrMinute, calculator.fajrTime);
        prayerTimes[1] = timeAt
                (date, info.sunrise, calculator.sunriseTime);

        // On Fridays a stored Jumuah minute replaces Dhuhr; without one, the usual Dhuhr minute is
        // kept.
        int dhuhrMinuteForToday = isFriday && info.jumuah >= 0
                ? info.jumuah : info.zohr;
        prayerTimes[2] = timeAt
                (date, dhuhrMinuteForToday, calculator.dhuhrTime);
        int asrMinute = info.asr;
        prayerTimes[3] = timeAt
                (date, asrMinute, calculator.asrTime);
        int maghribMinute = info.maghrib;
        prayerTimes[4] = timeAt
                (date, maghribMinute, calculator.maghribTime);
        int ishaMinute = info.icha;
        prayerTimes[5] = timeAt
                (date, ishaMinute, calculator.ishaTime);

        // Only the stored minutes are checked, so a day that uses a calculated fallback for any of
        // the five prayers is not fully valid. Sunrise is not part of the test.
        allTimesValid = info.fajr >= 0 && info.zohr >= 0 &&
                info.asr >= 0 && info.maghrib >= 0 && info.icha >= 0;

        adjustedTimes[0] = timeAt
                (date, info.subhSadiq, calculator.fajrTime);
        adjustedTimes[1] = prayerTimes[1]; // No adjustment for sunrise.
        adjustedTimes[2] = timeAt
                (date, info.startZohr, calculator.dhuhrTime);
        adjustedTimes[3] = timeAt
                (date, info.startAssr, calculator.asrTime);
        adjustedTimes[4] = timeAt
                (date, info.startMaghrib, calculator.maghribTime);
        adjustedTimes[5] = timeAt
                (date, info.startIcha, calculator.ishaTime);

        // Zawal has no calculated fallback and stays null when not stored; sunset falls back to
        // the calculated Maghrib.
        zawal = info.zawal >= 0 ? timeAt(date, info.zawal, null) : null;
        sunset = timeAt(date, info.sunset, calculator.maghribTime);

        // Example: with Fajr 05:00, sunrise 06:30, Dhuhr 12:30 and Asr 15:45, the index at 13:00
        // is 2. At 06:45 the last passed slot is sunrise, so it becomes -1, and before Fajr it
        // also stays -1.
        int newCurrentIndex = -1;
        for(int i = 0; i < 6; i++)
            if(!prayerTimes[i].after(date))
                // Last prayer time that has already passed.
                newCurrentIndex = i; // Current prayer time.

        if(newCurrentIndex == 1) // Sunrise.
            newCurrentIndex = -1; // Don't show this.
        currentIndex = newCurrentIndex;

        // Sunrise is never the next prayer: with the times above, 06:00 gives next index 2, and
        // 13:00 gives 3.
        int newNextIndex = -1;
        for(int i = 0; i < 6; i++)
            if(i != 1 && prayerTimes[i].after(date))
            {
                // First upcoming prayer, sunrise skipped.
                newNextIndex = i; // Next prayer time.
                break;
            }

        // Adding a calendar day rather than a fixed millisecond count lands on the next date.
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1); // Tomorrow
        Date tomorrow = calendar.getTime();
        Calendar tomorrowCalendar = Calendar.getInstance();
        tomorrowCalendar.setTime(tomorrow);
        CalendarDate tomorrowDate = new CalendarDate
                (tomorrowCalendar.get(Calendar.YEAR),
                tomorrowCalendar.get(Calendar.MONTH) + 1,
                tomorrowCalendar.get(Calendar.DAY_OF_MONTH));

        PrayerCalculator tomorrowCalculator =
                new PrayerCalculator
                (coords, tomorrowDate, params);

        // Tomorrow's Fajr reuses today's stored Fajr minute, or tomorrow's calculated Fajr when no
        // minute is stored.
        Date tomorrowFajr = timeAt
                (tomorrow, fajrMinute, tomorrowCalculator.fajrTime);

        if(newNextIndex == -1)
        {
            // All of today's prayers have passed.
            // Next prayer is tomorrow's Fajr.
            newNextIndex = 0; // Next prayer time.
            // After Isha, slot 0 is overwritten, so prayerTimes then mixes tomorrow's Fajr with
            // today's other times.
            prayerTimes[0] = tomorrowFajr;
        }

        nextPrayerIndex = newNextIndex;
        nextPrayerTime = prayerTimes[nextPrayerIndex];

        // Today's Fajr while it is still ahead, otherwise tomorrow's; after the overwrite above,
        // slot 0 already is tomorrow's Fajr.
        this.nextFajr = prayerTimes[0].after(date) ?
                prayerTimes[0] : tomorrowFajr;

        IslamicCalendar hijriCalendar = new IslamicCalendar();
        // The Umm al-Qura tables are used. ICU Hijri months are 0-based, so hijriMonth runs from 0
        // to 11.
        hijriCalendar.setCalculationType(
                IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        hijriCalendar.setTime(date);

        if(hijriOffset != 0)
            hijriCalendar.add(Calendar.DAY_OF_MONTH, hijriOffset);

        int defaultDay =
                hijriCalendar.get(Calendar.DAY_OF_MONTH);
        int defaultMonth = hijriCalendar.get(Calendar.MONTH);
        int defaultYear = hijriCalendar.get(Calendar.YEAR);

        int[] hijriDate = new int[]
                {defaultDay, defaultMonth, defaultYear};

        // Each entry is a long[] whose [0] is a 1-based Hijri month and [2] the epoch millis of
        // that month's first day, tried in list order. The day number counts from the start day's
        // noon: one day earlier gives floorDiv(86400000, 86400000) + 1 = 2, and the same day gives
        // 1.
        for(Object entry: info.lunarDates)
        {
            long[] specialDay = (long[]) entry;
            long today = noonMillis(date);
            long startNoon = noonMillis(new Date(specialDay[2]));
            long dayNum = Math.floorDiv
                    (today - startNoon, 86400000L) + 1;

            if(dayNum < 1)
                continue; // Month not started yet.

            // The first started entry decides.
            // Otherwise the calculated date is kept.
            if(dayNum > 30)
                break;

            int specialMonth = (int) specialDay[0] - 1;

            if(specialMonth < 0)
                break; // Invalid month.

            if(specialMonth > 11)
                break; // Invalid month.

            // Example: if the calculation says month index 11 of year Y but the stored month is 1
            // (index 0), the year becomes Y + 1; the reverse case gives Y - 1.
            defaultDay = (int) dayNum;

            // Keep the year in step when the month crosses the new year.
            if(specialMonth == 0 && defaultMonth == 11)
            { // New year started.
                defaultYear += 1; // Next year.
            } else if(specialMonth == 11 && defaultMonth == 0)
            { // Old year not yet ended.
                defaultYear -= 1; // Previous year.
            }

            defaultMonth = specialMonth;
            hijriDate = new int[] {defaultDay, defaultMonth, defaultYear};
            break;
        }

        hijriDay = hijriDate[0];
        hijriMonth = hijriDate[1];
        hijriYear = hijriDate[2];

        isRamadan = hijriMonth == 8; // Month 8 is Ramadan.

        // Bearing to the Kaaba.
        double latitude1 = Math.toRadians(21.4225241);
        double latitude2 = Math.toRadians(coords.latitude);
        double longitudeDifference = Math.toRadians(39.8261818) -
                Math.toRadians(coords.longitude);
        double cosineValue = Math.sin(latitude2) * Math.cos(longitudeDifference);
        double y = Math.sin(longitudeDifference);

        // Initial great-circle bearing from the position to the Kaaba coordinates, in degrees
        // clockwise from north, normalised with a period of 360.
        qiblaDirection = AngleUtils.normalize
                (Math.toDegrees(Math.atan2
                (y, Math.cos(latitude2) * Math.tan(latitude1) - cosineValue)), 360.0);
    }

    /**
     * Places minuteOfDay on d's calendar day, so 785 gives 13:05:00.000. A negative minute means
     * not stored: the fallback is truncated to the whole minute, so 12:34:56.789 becomes
     * 12:34:00.000, or the result is null when there is no fallback.
     */
    public static Date timeAt(Date d, int minuteOfDay, Date fallback)
    {
        if(minuteOfDay < 0)
            if(fallback != null)
                return new Date(fallback.getTime() /
                        60000L * 60000L);
            else return null;

        Calendar instance = Calendar.getInstance();
        instance.setTime(d);
        instance.set(Calendar.HOUR_OF_DAY, minuteOfDay /
                60);
        instance.set(Calendar.MINUTE, minuteOfDay %
                60);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime();
    }

    /**
     * Noon of d's local day in epoch millis, so day differences are taken between two middays.
     */
    public static long noonMillis(Date d)
    {
        Calendar instance = Calendar.getInstance();
        instance.setTime(d);
        instance.set(Calendar.HOUR_OF_DAY, 12);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }
}
