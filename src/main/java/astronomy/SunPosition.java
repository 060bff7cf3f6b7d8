package astronomy;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static util.AngleUtils.normalize;

/**
 * Sun position calculator for prayer time calculations.
 * This class computes the Sun's coordinates at a specific point in time, taking into account
 * nutation, anomaly and various astronomical corrections.
 */
public final class SunPosition {

    /**
     * The Sun's declination in degrees.
     * Declination is the angular distance of the Sun from the celestial equator,
     * positive for northern hemisphere, negative for southern hemisphere.
     */
    public final double declination;

    /**
     * The Sun's right ascension in degrees.
     * Right ascension measures the Sun's position along the celestial equator.
     */
    public final double rightAscension;

    /**
     * The apparent sidereal time in degrees.
     * This represents the Earth's rotation angle in the celestial sphere.
     */
    public final double apparentSiderealTime;

    /**
     * Calculates the Sun's astronomical position for a given Julian date.
     *
     * @param jd The Julian date to calculate the Sun's position for
     */
    public SunPosition(double jd) {
        // ----------------------------------------------------------------------------
        // Step 1: Calculate time in Julian centuries since J2000.0 epoch
        // ----------------------------------------------------------------------------
        
        // Convert Julian date to the number of Julian centuries since the J2000.0 epoch
        double T = (jd - 2451545.0) / 36525.0;
        // T is negative before J2000.0, so odd powers keep their sign; T3 / 450000.0 and T3 /
        // 38710000.0 below therefore subtract for earlier dates.
        double T2 = pow(T, 2.0);  // T^2
        // For one century after J2000.0, T = 1.0 and T2 = T3 = 1.0, so the polynomial terms change
        // the result by only a few thousandths of a degree.
        double T3 = pow(T, 3.0);  // T^3

        // ----------------------------------------------------------------------------
        // Step 2: Fundamental astronomical arguments
        // ----------------------------------------------------------------------------

        // Mean longitude of the Sun (degrees)
        double ls = normalize(280.4664567 + 36000.76983 * T
                + 0.0003032 * T2, 360.0);

        // Mean longitude of the Moon (degrees)
        // Used for calculating nutation effects
        double lm = normalize(218.3165 + 481267.8813 * T, 360.0);

        // Longitude of the ascending node of the Moon's orbit (degrees)
        // Critical for nutation calculations
        double ω = normalize(125.04452 - 1934.136261 * T + 0.0020708 * T2
                + T3 / 450000.0, 360.0);

        // Mean anomaly of the Sun (degrees converted to radians)
        // Represents the angular distance from perihelion
        double ms = toRadians(normalize(357.52911 + 35999.05029 * T
                - 0.0001537 * T2, 360.0));

        // Mean obliquity of the ecliptic (degrees)
        // The angle between the Earth's equator and its orbital plane around the Sun
        double ε0 = 23.439291 - 0.013004167 * T - 1.639e-07 * T2 + 5.036e-07 * T3;
        
        // ----------------------------------------------------------------------------
        // Step 3: Compute true longitude of the Sun
        // ----------------------------------------------------------------------------

        // Equation of the center
        // Represents the deviation from the mean elliptical orbit
        double C = (1.914602 - 0.004817 * T - 0.000014 * T2) * sin(ms)
                + (0.019993 - 0.000101 * T) * sin(2 * ms)
                + 0.000289 * sin(3 * ms);

        // True longitude of the Sun, corrected for elliptical orbit effects
        double λ = ls + C;

        // Apparent longitude (corrected for nutation and aberration)
        double Ω = 125.04 - 1934.136 * T; // Low-precision longitude of the Moon's ascending node
        // The apparent longitude in degrees; 0.00569 is the aberration
        // term and 0.00478 * sin(Ω) the nutation term, both taken away from the true longitude.
        double apparentLongitude = λ - 0.00569 - 0.00478 * sin(toRadians(Ω));
        // λ is reused here and holds radians from now on, so every later sin and cos of λ must not
        // pass it through toRadians again.
        λ = toRadians(normalize(apparentLongitude, 360.0));

        // ----------------------------------------------------------------------------
        // Step 4: Nutation calculations
        // ----------------------------------------------------------------------------

        // Nutation in longitude (Δλ)
        double Δλ = -0.0047777777777777775 * sin(toRadians(ω))    // Lunar perturbation
                - 0.00036666666666666667 * sin(toRadians(ls) * 2)   // Solar influence
                - 6.38888888888889e-05 * sin(toRadians(lm) * 2)     // Lunar influence
                + 5.833333333333333e-05 * sin(toRadians(ω) * 2);    // Compound effect

        // Nutation in obliquity (Δε)
        double Δε = 0.0025555555555555553 * cos(toRadians(ω))       // Lunar effect
                + 0.00015833333333333332 * cos(toRadians(ls) * 2)   // Solar effect
                + 2.777777777777778e-05 * cos(toRadians(lm) * 2)    // Lunar effect
                - 2.4999999999999998e-05 * cos(toRadians(ω) * 2);   // Higher-order lunar terms

        // True obliquity of the ecliptic (corrected for nutation)
        double ε = toRadians(ε0 + 0.00256 * cos(toRadians(Ω)));

        // ----------------------------------------------------------------------------
        // Step 5: Calculate final apparent coordinates
        // ----------------------------------------------------------------------------

        // Declination - equivalent to latitude in the sky
        this.declination = toDegrees(asin(sin(λ) * sin(ε)));

        // Right ascension - equivalent to longitude in the sky
        double α = atan2(sin(λ) * cos(ε), cos(λ));
        // atan2 returns a value in (-180, 180] degrees, so normalize keeps right ascension in [0,
        // 360); the interpolation in PrayerTimes compares these values across neighbouring days.
        this.rightAscension = normalize(toDegrees(α), 360.0);

        // Mean sidereal time at Greenwich
        double θ0 = normalize(280.46061837 + 360.98564736629
                * (T * 36525.0 + 2451545.0 - 2451545.0) + 0.000387933 * T2 - T3 / 38710000.0, 360.0);

        // Apply nutation correction to sidereal time
        this.apparentSiderealTime = θ0 + (Δλ * 3600 * cos(toRadians(ε0 + Δε))) / 3600.0;
    }
}
