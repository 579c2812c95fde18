/*
 * Geographic latitude and longitude in degrees, kept in canonical ranges. The constructor and both
 * setters run canonicalize after each write, so stored values always lie in -90..90 and above -180
 * up to 180. Instances order by longitude, then latitude. Equality uses exact double matches, and
 * the string form marks each hemisphere with a letter.
 */
package com.ixvibex.geodesy;

import java.io.Serializable;

public class GlobalCoordinates implements Comparable<GlobalCoordinates>, Serializable {

	/**
     * Ensure that the coordinates are valid.
     */
    private void canonicalize() {
        //
        // Normalize latitude to the range -180 to +180.
        //

        mLatitude = (mLatitude + 180.0) % 360.0; // Normalize to 0-360.
        // % keeps the sign of the dividend, so a negative result is shifted up by 360; latitude
        // then ends from -180 up to but not including 180.
        if (mLatitude < 0.0)
            mLatitude += 360.0;
        mLatitude -= 180.0;

        //
        // Normalize latitude to the range -90 to +90.
        //

        if (mLatitude > 90.0) {
            // Passing a pole folds latitude back and moves to the opposite meridian. For example,
            // 100, 10 becomes 80, 190, which the longitude step turns into -170.
            mLatitude = 180.0 - mLatitude;
            mLongitude += 180;
        } else if (mLatitude < -90.0) {
            mLatitude = -180.0 - mLatitude;
            mLongitude += 180;
        }

        //
        // Normalize longitude to the range -180 to +180.
        //

        mLongitude = (mLongitude + 180.0) % 360.0;
        // Using <= sends an exact -180 through 0 to 360 and then to +180, so longitude ends above
        // -180, up to and including 180.
        if (mLongitude <= 0.0)
            mLongitude += 360.0;
        mLongitude -= 180.0;
    }

    private double mLatitude;

    private double mLongitude;

    public GlobalCoordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        canonicalize();
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * A latitude beyond ±90 also changes the stored longitude through canonicalize.
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
        canonicalize();
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
        canonicalize();
    }

    /**
     * Longitude decides first and latitude breaks ties, using exact double comparison like equals,
     * so compareTo returns 0 exactly when equals is true.
     */
    public int compareTo(GlobalCoordinates other) {
        int retval;
        if (mLongitude < other.mLongitude) {
            retval = -1;
        } else if (mLongitude > other.mLongitude) {
            retval = 1;
        } else if (mLatitude < other.mLatitude) {
            retval = -1;
        } else if (mLatitude > other.mLatitude) {
            retval = 1;
        } else {
            retval = 0;
        }
        return retval;
    }

    /**
     * Equal coordinates give equal products and so equal hashes. The int multiplication may wrap
     * around.
     */
    public int hashCode() {
        return ((int) ((mLongitude * mLatitude * 1.0E6)
            + 1021.0)) * 1000033;
    }

    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof GlobalCoordinates) {
            GlobalCoordinates other = (GlobalCoordinates) obj;
            if ((mLongitude == other.mLongitude) && (mLatitude == other.mLatitude)) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * For example, latitude -12.5 and longitude 3 give "12.5S;3.0E;", with a separator after each
     * part.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Math.abs(mLatitude));
        buffer.append(mLatitude >= 0.0 ? 'N' : 'S');
        buffer.append(';');
        buffer.append(Math.abs(mLongitude));
        buffer.append(mLongitude >= 0.0 ? 'E' : 'W');
        buffer.append(';');
        return buffer.toString();
    }
}
