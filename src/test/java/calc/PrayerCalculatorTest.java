package calc;

import static org.junit.Assert.assertTrue;

import geo.Coordinates;
import java.time.Instant;
import java.util.Date;
import org.junit.Test;
import util.CalendarDate;

/**
 * The offline times against reference times (UTC) for Muslim World League 18°/17° with Hanafi Asr,
 * as the Adhan library (Meeus, checked against published timetables) gives them.
 */
public class PrayerCalculatorTest {

    @Test
    public void timesAreWithinTwoMinutesOfTheReference() {
        // Saint-Pierre (La Réunion) in southern summer: Fajr falls near 0 h UTC of the date.
        check(-21.339696, 55.474952, new CalendarDate(2024, 12, 13), "2024-12-13T",
                "00:04:46", "01:29:50", "08:13:25", "12:51:00", "14:55:04", "16:14:59");
        // Cairo at the March equinox: the sun's right ascension wraps from 360° to 0°.
        check(30.0444, 31.2357, new CalendarDate(2025, 3, 20), "2025-03-20T",
                "02:39:08", "03:58:52", "10:03:28", "14:24:02", "16:06:31", "17:21:42");
        // Midsummer in London: 18° and 17° are never reached, one seventh of the night applies.
        check(51.5074, -0.1278, new CalendarDate(2025, 6, 21), "2025-06-21T",
                "02:40:02", "03:43:08", "12:03:23", "17:39:59", "20:21:37", "21:24:43");
    }

    /**
     * expected holds six HH:mm:ss UTC times in the order Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha.
     */
    private static void check(double lat, double lon, CalendarDate date, String day, String... expected) {
        // The parameters app.prayer.PrayerTimes gives.
        CalcParams params = new CalcParams();
        params.defaultAdjust = new TimeAdjustment(0, 0, 0, 0);
        params.fajrAngle = 18.0;
        params.ishaAngle = 17.0;
        params.juristicMethod = 1;
        // Dhuhr is one minute after the transit, and the other times get no offset.
        params.dhuhrAdjust = new TimeAdjustment(0, 1, 0, 0);
        params.highLatsMethod = 2;
        PrayerCalculator c = new PrayerCalculator(new Coordinates(lat, lon), date, params);
        Date[] got = {c.fajrTime, c.sunriseTime, c.dhuhrTime, c.asrTime, c.maghribTime, c.ishaTime};
        for (int i = 0; i < 6; i++) {
            // day ends in "T", so adding the time and "Z" makes an ISO-8601 UTC instant.
            long want = Instant.parse(day + expected[i] + "Z").toEpochMilli();
            assertTrue(day + " time " + i + ": " + got[i].toInstant() + " vs " + expected[i],
                    Math.abs(got[i].getTime() - want) <= 120000L);
        }
    }
}
