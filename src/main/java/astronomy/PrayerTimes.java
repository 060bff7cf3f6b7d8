package astronomy;

import static util.AngleUtils.computeEventFraction;
import static util.AngleUtils.interpolate;
import static util.AngleUtils.normalize;

import geo.Coordinates;
import util.CalendarDate;

/**
 * Calculator for solar event times based on astronomical positions of the Sun.
 * This class determines the solar transit, sunrise and sunset, and the time at which
 * the sun reaches a given altitude, for a specific date and location.
 */
public final class PrayerTimes {

    // Standard sun altitude angles used for the sunrise and sunset calculations
    
    /**
     * Sun altitude for sunrise, accounting for atmospheric refraction.
     * This represents when the solar disc first becomes visible over the horizon.
     */
    static final double ALTITUDE_SUNRISE = -50.0 / 60.0; // -50 arcminutes in decimal degrees
    
    /**
     * Sun altitude for sunset, accounting for atmospheric refraction.
     * This represents when the solar disc completely disappears below the horizon.
     */
    static final double ALTITUDE_SUNSET = ALTITUDE_SUNRISE;

    // Sun position data for the current day and neighboring days
    public final SunPosition previousSun;  // Data from previous day for interpolation
    /**
     * The three positions lie exactly one day apart, centred on 0:00 UTC of the requested date, so
     * interpolation by a day fraction stays between them.
     */
    public final SunPosition sun;          // Data for the current day
    public final SunPosition nextSun;      // Data from next day for interpolation
    
    // Location coordinates and timing calculations
    public final Coordinates coordinates;  // Geographic location (latitude/longitude)
    /**
     * Kept in [0, 1) by normalize, so a transit that falls before 0:00 UTC wraps into the same
     * calendar day.
     */
    public final double transitFraction;   // Fraction of day when the sun reaches its highest point
    /**
     * Unlike the fraction, this figure adds the hour-angle correction, so it can fall slightly
     * outside [0, 24).
     */
    public final double transitHours;      // Time when the sun reaches its highest point (in hours)

    // Calculated event times
    public final double sunrise;           // Time of sunrise
    public final double sunset;            // Time of sunset

    /**
     * Creates a new prayer times calculator for a specific date and location.
     *
     * @param date The date to calculate prayer times for
     * @param coordinates The geographic location where prayer times are needed
     */
    public PrayerTimes(CalendarDate date, Coordinates coordinates) {
        // East-positive longitude is assumed, because the transit formula below subtracts it from
        // right ascension.
        double longitude = coordinates.longitude; // Longitude in degrees

        // Only whole days are used, so the Julian date always falls at 0:00 UTC and times of day
        // come from fractions measured from there.
        double fractionalDay = 0 + // Fractional Day UTC(approximation)
                date.day;

        int utcYear = date.year;
        int utcMonth = date.month;

        // For a given year, month and day, the Julian Date Algorithm calculates the Julian Date at 0:00 UTC

        // ----------------------------------------------------------------------------
        // Step 1. January and February count as months 13 and 14 of the previous year:
        // ----------------------------------------------------------------------------
        if (utcMonth <= 2) {
            // In the Julian date formula the year starts in March, so January and February become
            // months 13 and 14 of the previous year and the leap day ends up at the end of the
            // counted year.
            utcYear = utcYear - 1;
            utcMonth = utcMonth + 12;
        }

        // ----------------------------------------------------------------------------
        // Step 2. Let A = the whole number part of year/100, then calculate the Julian Date, JD:
        // JD = [365.25 × (year + 4716)] + [30.6001 × (month + 1)] + day + 2 - A + A/4 - 1524.5
        // ----------------------------------------------------------------------------
        // Integer division truncates towards zero, which holds the Gregorian correction only for
        // years after year 0.
        int century = utcYear / 100; // = A
        int multiple400Years = century / 4; // 400/100 = 4
        int multiple100Years = 2 - century; // 2 - A;
        double yearDays = 365.25 * (utcYear + 4716);
        double month30Day =  30.6001 * (utcMonth + 1);
        // Each term is truncated separately before adding. For 1 January 2000 the date becomes
        // year 1999, month 13, with A = 19, giving 2451544.5.
        double julianDay = (int) yearDays + (int) month30Day + fractionalDay + multiple100Years + multiple400Years - 1524.5;

        previousSun = new SunPosition(julianDay - 1.0);
        sun = new SunPosition(julianDay);
        nextSun = new SunPosition(julianDay + 1.0);

        // ----------------------------------------------------------------------------
            // Main Calculation
        // ----------------------------------------------------------------------------
        // Initial transit time calculation (also known as culmination)
        // This gives an approximation of when the sun will reach its highest point today
        double transit =
                (sun.rightAscension - longitude - sun.apparentSiderealTime)/360.0;
        transitFraction = normalize(transit, 1.0);
        this.coordinates = coordinates;

        // 360.985647 degrees is the sidereal rotation per solar day, so this gives the sidereal
        // time at the moment of transit.
        double hDay = normalize(sun.apparentSiderealTime + 360.985647*transitFraction, 360.0);
        double asDay = sun.rightAscension;
        double asNext = nextSun.rightAscension;
        double asPrevious = previousSun.rightAscension;
        double aDay = hDay + longitude -
                normalize(interpolate(asDay, asPrevious, asNext, transitFraction), 360.0);

        // Wrap the hour angle into [-180, 180]
        double transitDeg = (aDay >= -180.0 && aDay <= 180.0)
                ? aDay
                : aDay - Math.round(aDay / 360.0) * 360L; // Culmination H[0]
        // A negative hour angle means transit has not happened yet, so it is turned into a
        // positive fraction of a day; with transitDeg = -1.5 degrees this adds 0.1 hour.
        transitHours = 24 * ((transitDeg/-360.0) + transitFraction);

        // ----------------------------------------------------------------------------
        // Sunrise and sunset calculations
        // We set the altitude to -0.8333. For civil twilight use -6.0. For nautical twilight use -12.0 and -18.0 for Astronomical

        // Calculate sunrise time
        sunrise = computeEventFraction(transitFraction, ALTITUDE_SUNRISE, coordinates, false, sun.apparentSiderealTime,
                sun.rightAscension, previousSun.rightAscension, nextSun.rightAscension,
                sun.declination, previousSun.declination, nextSun.declination);

        // Calculate sunset time
        sunset = computeEventFraction(transitFraction, ALTITUDE_SUNSET, coordinates, true, sun.apparentSiderealTime,
                sun.rightAscension, previousSun.rightAscension, nextSun.rightAscension,
                sun.declination, previousSun.declination, nextSun.declination);
    }

    /**
     * Calculates an event time given a sun altitude angle.
     *
     * @param altitude The sun altitude angle for the event (in degrees)
     * @param setting false for the rising event (as used for sunrise), true for the setting event (as used for sunset)
     * @return The time of the event
     */
    public final double eventTime(double altitude, boolean setting) {
        double sunFraction = computeEventFraction(transitFraction, altitude, coordinates, setting, sun.apparentSiderealTime,
                sun.rightAscension, previousSun.rightAscension, nextSun.rightAscension,
                sun.declination, previousSun.declination, nextSun.declination);

        // The value comes straight from computeEventFraction, the same path the sunrise and sunset
        // fields take, so for the same altitude it gives the same unit as those fields.
        return sunFraction;
    }

}
