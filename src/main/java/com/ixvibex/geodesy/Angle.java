package com.ixvibex.geodesy;

/**
 * Conversions between degrees and radians.
 */
public class Angle {

    /**
     * Both conversions share this one factor, so 180 degrees becomes PI radians and PI converts
     * back to 180.
     */
    private static final double PiOver180 = Math.PI / 180.0;

    /**
     * The private constructor keeps this a holder of static conversions that is never
     * instantiated.
     */
    private Angle() {
    }

    /**
     * Convert degrees to radians.
     * @param angle an angle in degrees.
     * @return the angle in radians.
     */
    public static double toRadians(final double angle) {
        return PiOver180 * angle;
    }

    /**
     * Convert radians to degrees.
     * @param angle an angle in radians.
     * @return the angle in degrees.
     */
    public static double toDegrees(final double angle) {
        return angle / PiOver180;
    }
}
