/*
 * Static helpers for headings in degrees and for navigation geometry. They wrap angles into 0..360
 * or -180..180 and find the smallest, signed, or clockwise angle between two headings. They also
 * intersect two great-circle courses given as Locations with bearings and project a destination on
 * the WGS84 ellipsoid from a start, a bearing and nautical miles. Course and distance between map
 * GeoPoints come from Android Location.
 */
package com.ixvibex.gps_compass.calc;

import android.location.Location;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;
import com.google.android.maps.GeoPoint;

public class Calc {

    /* posiziona un intero 0 <= val < 360
    a partire da un int a caso */
    static int putInRange (int val)
    {
        while (val < 0) val+=360;
        // After the loop val is non-negative, so % yields 0..359; for example, -10 becomes 350 and
        // 725 becomes 5.
        return val %=360;
    }

    public static float putInRange (float val)
    {
        while (val < 0) val+=360;
        return val %=360;
    }
    
    /* angolo acuto compreso tra a e b in forma assoluta */
    static int acute_angle (int a, int b)
    {
        // Both differences around the circle are computed and the smaller kept. For example,
        // a=350, b=20 gives da=330 and db=30, so the result is 30.
        int da, db;
        a = putInRange(a);
        b = putInRange(b);
        if (b > a){
            da = b-a;
            db = 360-b+a;
        }
        else {
            da = a-b;
            db = 360-a+b;
        }
        if (db<da)
            da=db;
        return da;
    }
    
    /* angolo acuto compreso tra a e b in forma relativa.
     * Es.: 350-20 = -30
            20-350 = 30
            350-30 = -40 */
    static int signed_acute_angle (int a, int b)
    {
        // x is a-b folded into -180..180. For example, 350 and 20 give x=330 with sign 1; since
        // 330 > 180, sign2 is -1 and x becomes 30, returning -30. An exact 180 keeps its sign, so
        // 0 and 180 give -180.
        int sign, sign2=1, x;
        a = putInRange(a);
        b = putInRange(b);
        x = a - b;
        if (x >= 0) sign = 1;
        else sign = -1;
        x *= sign;
        if (x > 180) {
            sign2 = -1;
            x = 360-x;
        }
        return x * sign * sign2;
    }
    
    public static float signed_acute_angle (float a, float b)
    {
        // Same folding as the int version, but the fractional part of each angle is kept.
        int sign, sign2=1;
        float x;
        a = putInRange(a);
        b = putInRange(b);
        x = a - b;
        if (x >= 0) sign = 1;
        else sign = -1;
        x *= sign;
        if (x > 180) {
            sign2 = -1;
            x = 360-x;
        }
        return x * sign * sign2;
    }
    
    /* restituisce un azimut compreso tra -180/+180 a partire da uno normale
     * come eg. 0 -> 0; 260 -> -100 etc. */
    static float normalize_180 (float a)
    {
        a +=180; a %=360;
        return (a - 180);
    }
    
    
    /* Azimuth dalla prua alla direzione del vento
    Es.: 20-45 = 25 */
    static float angle_between (float a, float b)
    {
        // Returns the clockwise angle from a to b in 0..360. For example, a=350, b=10 gives
        // 360-350+10 = 20, and a equal to b gives 0.
        float r;
        a = putInRange(a);
        b = putInRange(b);
        if (a > b) {
            r = 360-a+b;
        }
        else r = b-a;
        return r;
    }

    
    /*
     * compute intersection between a ray from loc1 with bearing
     * and a ray from loc2 with bearing
     */


	public static boolean pathIntersect(Location loc1, Location loc2, Location intersection) {

		// Works on a unit sphere in radians. Bearings come from each Location in degrees. The
		// method returns false for equal bearings, for the same start point, or when the rays
		// coincide, give an ambiguous result, or diverge. Only on success does it write latitude
		// and longitude into intersection.
		double lat1 = Math.toRadians(loc1.getLatitude());
		double lon1 = Math.toRadians(loc1.getLongitude());
		double brng1 = loc1.getBearing();

		double lat2 = Math.toRadians(loc2.getLatitude());
		double lon2 = Math.toRadians(loc2.getLongitude());
		double brng2 = loc2.getBearing();

		// Bearings are compared in degrees before conversion, so identical courses are rejected
		// before any trigonometry.
		if(brng1 == brng2) return false;

		brng1 = Math.toRadians(brng1);
		brng2 = Math.toRadians(brng2);

		double dlon = lon2 - lon1;
		double dlat = lat2 - lat1;
		// Haversine angular distance between the two points in radians; zero means both points
		// coincide and the bearings below would divide by zero.
		double dst12 = 2*Math.asin( Math.sqrt( Math.sin(dlat/2)*Math.sin(dlat/2) + Math.cos(lat1)*Math.cos(lat2)*Math.sin(dlon/2)*Math.sin(dlon/2) ) );

		if (dst12 == 0)
		  return false;

		// The spherical law of cosines gives the initial bearing between the points as 0..π. The
		// sign of the longitude difference below decides whether each is used as is or as 2π minus
		// it.
		double brngA = Math.acos( (Math.sin(lat2) - Math.sin(lat1)*Math.cos(dst12) ) / ( Math.sin(dst12)*Math.cos(lat1) ) );
		if (Double.isNaN(brngA)) brngA = 0; // protect against rounding
		double brngB = Math.acos( (Math.sin(lat1) - Math.sin(lat2)*Math.cos(dst12) ) / ( Math.sin(dst12)*Math.cos(lat2) ) );	
		double brng12, brng21;
		if (Math.sin(lon2-lon1) > 0) {
		  brng12 = brngA;
		  brng21 = 2*Math.PI - brngB;
		} else {
		  brng12 = 2*Math.PI - brngA;
		  brng21 = brngB;
		}

		// alpha1 is the signed angle at point 1 from the direction toward point 2 to ray 1, and
		// alpha2 the matching angle at point 2.
		double alpha1 = (brng1 - brng12 + Math.PI) % (2*Math.PI) - Math.PI;  // angle 2-1-3
		double alpha2 = (brng21 - brng2 + Math.PI) % (2*Math.PI) - Math.PI;  // angle 1-2-3

		if (Math.sin(alpha1)==0 && Math.sin(alpha2)==0) return false; // infinite intersections
		if (Math.sin(alpha1)*Math.sin(alpha2) < 0) return false;    // ambiguous intersection

		// the rays diverge if the two angles sum to more than 180º
		double a1 = Math.abs(brng12 - brng1) % (2*Math.PI);
		if (a1 > Math.PI) a1 = 2*Math.PI - a1;
		double a2 = Math.abs(brng21 - brng2) % (2*Math.PI);
		if (a2 > Math.PI) a2 = 2*Math.PI - a2;
		if (a1 + a2 > Math.PI) return false;

		{
			// alpha3 is the angle at the meeting point. dst13 is the angular distance along ray 1
			// from point 1, which the destination-point formulas turn into lat3 and lon3.
			double alpha3 = Math.abs( Math.acos( -Math.cos(alpha1)*Math.cos(alpha2) + Math.sin(alpha1)*Math.sin(alpha2)*Math.cos(dst12) ) );
			double dst13 = Math.atan2( Math.sin(dst12)*Math.sin(alpha1)*Math.sin(alpha2), Math.cos(alpha2)+Math.cos(alpha1)*Math.cos(alpha3) ) ;
			double lat3 = Math.asin( Math.sin(lat1)*Math.cos(dst13) + Math.cos(lat1)*Math.sin(dst13)*Math.cos(brng1) );
			double dlon13 = Math.atan2( Math.sin(brng1)*Math.sin(dst13)*Math.cos(lat1), Math.cos(dst13)-Math.sin(lat1)*Math.sin(lat3) );
			double lon3 = lon1+dlon13;
			// Adding 3π keeps the operand positive before %, so the wrapped longitude cannot fall
			// below -π.
			lon3 = (lon3+3*Math.PI)%(2*Math.PI) - Math.PI;  // normalise to -180..+180º
			// Converted back to degrees, matching the convention of Location.
			intersection.setLatitude(Math.toDegrees(lat3));
			intersection.setLongitude(Math.toDegrees(lon3));
		}

		return true; // point of intersection

	}
     
	
	//
	// calculate a position lacking latitude and longitude, but providing a start location
    // (intended as the current position of boat), a bearing and a distance
	//
     public static Location findByDistanceAndDirection (Location locStart, double bearing, double distanceMiles) {
		// The bearing is passed in degrees as given, and distance is converted to metres for the
		// ellipsoid calculation.
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		Ellipsoid reference = org.gavaghan.geodesy.Ellipsoid.WGS84;
		GlobalCoordinates start = new GlobalCoordinates(locStart.getLatitude(), locStart.getLongitude());
		// One nautical mile is 1852 m; for example, 2.5 miles becomes 4630 m.
		double distance = distanceMiles * 1852.0;
		double[] endBearing = new double[1];
		GlobalCoordinates dest = geoCalc.calculateEndingGlobalCoordinates(reference, start, bearing, distance, endBearing);
		// The returned Location has an empty provider and carries only latitude and longitude.
		Location loc = new Location("");
		loc.setLatitude(dest.getLatitude());
		loc.setLongitude(dest.getLongitude());    
		return loc;
    }
    
     /**
      * GeoPoint holds microdegrees, so dividing by 1E6 gives degrees (45500000 becomes 45.5).
      * bearingTo returns -180..180, which putInRange maps to 0..360, so -90 becomes 270.
      */
     public static double getCourseBetweenGeoPoints(GeoPoint p1, GeoPoint p2) {
     Location l1 = new Location("dummy");
     l1.setLatitude(p1.getLatitudeE6()/1E6);
     l1.setLongitude(p1.getLongitudeE6()/1E6);
     Location l2 = new Location("dummy");
     l2.setLatitude(p2.getLatitudeE6()/1E6);
     l2.setLongitude(p2.getLongitudeE6()/1E6);
     return putInRange(l1.bearingTo(l2));
     }
     
     /**
      * distanceTo returns metres, unlike findByDistanceAndDirection, which takes nautical miles.
      */
     public static double getDistanceBetweenGeoPoints(GeoPoint p1, GeoPoint p2) {
     Location l1 = new Location("dummy");
     l1.setLatitude(p1.getLatitudeE6()/1E6);
     l1.setLongitude(p1.getLongitudeE6()/1E6);
     Location l2 = new Location("dummy");
     l2.setLatitude(p2.getLatitudeE6()/1E6);
     l2.setLongitude(p2.getLongitudeE6()/1E6);
     return l1.distanceTo(l2);
 }
     
}
