package util;

import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import geo.Coordinates;

/**
 * Angle helpers for the sun calculations (Meeus, Astronomical Algorithms, ch. 3 and 15).
 */
public abstract class AngleUtils {

    /**
     * Wraps value into [0, max), for example 370 with max 360 gives 10 and -0.25 with max 1 gives
     * 0.75.
     */
    public static double normalize(double value, double max) {
        // floor is used rather than % because % would leave -0.25 negative.
        return value - max * Math.floor(value / max);
    }

    /**
     * Three-point interpolation (Meeus 3.3) from the values of yesterday (y1), today (y2) and
     * tomorrow (y3), n being the fraction of a day from today. The day-to-day differences are
     * taken in (-180, 180], so a right ascension crossing 360 to 0 stays continuous; the caller
     * wraps the result.
     */
    public static double interpolate(double y2, double y1, double y3, double n) {
        double a = unwrap(y2 - y1);
        double b = unwrap(y3 - y2);
        double c = b - a;
        // At n = 0 this returns y2. At n = 1 it gives y2 + b, which is tomorrow's value after
        // unwrapping.
        return y2 + (n / 2.0) * (a + b + n * c);
    }

    private static double unwrap(double difference) {
        if (difference > 180.0) {
            return difference - 360.0;
        }
        // For example, 359 then 1 gives -358, which becomes +2.
        if (difference <= -180.0) {
            return difference + 360.0;
        }
        return difference;
    }

    /**
     * Time at which the sun reaches altitude h0 (degrees), before the transit m0 (rising) or after
     * it (setting), as a fraction of the UTC day counted from 0:00 UTC; it may fall outside [0, 1).
     * NaN when the sun never reaches that altitude on this day.
     */
    public static double computeEventFraction(double m0, double h0, Coordinates c, boolean afterTransit, double theta0,
                                              double ra2, double ra1, double ra3,
                                              double dec2, double dec1, double dec3) {
        double latitude = toRadians(c.latitude);
        double declination2 = toRadians(dec2);
        // Approximate hour angle of the event; acos gives NaN when |cos H0| > 1.
        double cosH0 = (sin(toRadians(h0)) - sin(latitude) * sin(declination2))
                / (cos(latitude) * cos(declination2));
        // A NaN from acos carries through every later step, so the result is NaN.
        double H0 = toDegrees(acos(cosH0));
        double m = afterTransit ? m0 + H0 / 360.0 : m0 - H0 / 360.0;

        // One correction step: sidereal time, sun position and hour angle at m.
        double theta = normalize(theta0 + 360.985647 * m, 360.0);
        double ra = normalize(interpolate(ra2, ra1, ra3, m), 360.0);
        double dec = toRadians(interpolate(dec2, dec1, dec3, m));
        double hourAngle = theta + c.longitude - ra;
        // Values already in [-180, 180] are kept; others are shifted by whole turns, so 350
        // becomes -10.
        hourAngle = (hourAngle >= -180.0 && hourAngle <= 180.0)
                ? hourAngle
                : hourAngle - Math.round(hourAngle / 360.0) * 360L;
        double H = toRadians(hourAngle);
        double h = toDegrees(asin(sin(latitude) * sin(dec) + cos(latitude) * cos(dec) * cos(H)));
        // The altitude error divided by its rate gives a correction in days. sin(H) tends to zero
        // near the transit.
        double deltaM = (h - h0) / (360.0 * cos(dec) * cos(latitude) * sin(H));
        return m + deltaM;
    }
}
