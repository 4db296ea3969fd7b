package pridaza.petrol.map;

/**
 * Individual utilities for various trigonometic calculations.
 */
public class Util {

    /**
     * Convert an angle to radians.
     */
    public static double toRad(double degrees)
    {
        // For example, 180 degrees gives pi.
        return degrees * Math.PI / 180.0;
    }

    /**
     * Convert radians to degrees.
     */
    public static double toDeg(double radians)
    {
        return radians * 180.0 / Math.PI;
    }

    /**
     * Convert an angle to normalized bearing.
     */
    public static double toBrng(double radians)
    {
        // Java % keeps the sign of the dividend, so 360 is added first: -90 degrees gives 270.
        return (toDeg(radians) + 360.0) % 360.0;
    }
}
