package geo;

/**
 * A place on Earth in degrees: latitude north-positive, longitude east-positive.
 */
public final class Coordinates {
    public final double latitude;
    /**
     * This value is added to sidereal time in AngleUtils, so east must be positive.
     */
    public final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
