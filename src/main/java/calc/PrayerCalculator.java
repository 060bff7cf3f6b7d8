package calc;

import geo.Coordinates;
import util.CalendarDate;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The six calculated times of one day, used when the mosque gives none: Fajr and Isha by twilight
 * angle, Asr by shadow length, Dhuhr after the solar transit, sunrise and Maghrib at the sun's
 * rising and setting.
 */
public final class PrayerCalculator {
    public final Date fajrTime;
    public final Date sunriseTime;
    public final Date dhuhrTime;
    public final Date asrTime;
    public final Date maghribTime;
    public final Date ishaTime;

    public PrayerCalculator(Coordinates coords, CalendarDate date, CalcParams params) {
        astronomy.PrayerTimes sun = new astronomy.PrayerTimes(date, coords);

        // The astronomy fractions count from 0:00 UTC of the date, the instant its Julian date
        // uses, not from local midnight.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.year, date.month - 1, date.day);
        // For 2024-12-13 the base is 00:00Z that day. A fraction of -0.01 then lands about 14
        // minutes before it, on the 12th.
        long base = utc.getTimeInMillis();

        double sunrise = sun.sunrise;
        double sunset = sun.sunset;
        // The angles are negated into altitudes below the horizon: Fajr before the transit
        // (false), Isha after it (true).
        double fajr = sun.eventTime(-params.fajrAngle, false);
        double isha = sun.eventTime(-params.ishaAngle, true);

        // Asr when an object's shadow is its noon shadow plus shadowFactor times its length:
        // 1 for the standard schools, 2 for the Hanafi one (juristicMethod 1).
        double shadowFactor = params.juristicMethod == 1 ? 2.0 : 1.0;
        double noonAngle = Math.toRadians(Math.abs(coords.latitude - sun.sun.declination));
        // Example: latitude 30, declination 0, Hanafi. tan 30° is about 0.577, and atan(1/2.577)
        // gives an altitude of about 21.2°.
        double asrAltitude = Math.toDegrees(Math.atan(1.0 / (shadowFactor + Math.tan(noonAngle))));
        double asr = sun.eventTime(asrAltitude, true);

        // One-seventh of the night (sunset to next sunrise) bounds Fajr before sunrise and Isha
        // after sunset, and stands in where the twilight angle is never reached.
        if (params.highLatsMethod == 2) {
            // These are day fractions. Sunset 0.75 and sunrise 0.25 give (1 + 0.25 - 0.75)/7 ≈
            // 0.0714, about 103 minutes.
            double portion = (1.0 + sunrise - sunset) / 7.0;
            // A NaN compared with > is false, so only isNaN catches an angle that is never
            // reached.
            if (Double.isNaN(fajr) || sunrise - fajr > portion) {
                fajr = sunrise - portion;
            }
            if (Double.isNaN(isha) || isha - sunset > portion) {
                isha = sunset + portion;
            }
        }

        long offset = params.defaultAdjust.millis;
        fajrTime = atFraction(base, fajr, offset);
        sunriseTime = atFraction(base, sunrise, offset);
        // transitHours is in hours, not a day fraction like the other events. Only Dhuhr adds
        // dhuhrAdjust.
        dhuhrTime = new Date(base + Math.round(sun.transitHours * 3600000.0) + offset + params.dhuhrAdjust.millis);
        asrTime = atFraction(base, asr, offset);
        maghribTime = atFraction(base, sunset, offset);
        ishaTime = atFraction(base, isha, offset);
    }

    private static Date atFraction(long base, double fraction, long offset) {
        // The result is rounded to whole milliseconds: 0.5 day gives 43,200,000 ms.
        return new Date(base + Math.round(fraction * 86400000.0) + offset);
    }
}
