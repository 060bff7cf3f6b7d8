package calc;

/**
 * Settings of the prayer-time calculation: twilight angles in degrees, the Asr school
 * (0 standard, 1 Hanafi), the high-latitude rule (2 = one-seventh of the night) and the offsets.
 */
public final class CalcParams {
    /**
     * This offset is added to every time; Dhuhr gets dhuhrAdjust on top of it.
     */
    public TimeAdjustment defaultAdjust;
    public double fajrAngle;
    public double ishaAngle;
    public int juristicMethod;
    public TimeAdjustment dhuhrAdjust;
    /**
     * Any value other than 2 leaves the twilight times as calculated, NaN included.
     */
    public int highLatsMethod;
}
