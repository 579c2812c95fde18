/*
 * Formats a distance in metres as text in units chosen from the speed-unit preference. Knots uses
 * nautical miles (1852 m) from 100 m up. Miles per hour uses statute miles (1609.344 m). Km/h and
 * m/s use kilometres from 1000 m up; below each threshold the value stays in metres.
 */
package com.ixvibex.gps_compass.map;

import com.ixvibex.gps_compass.CompassApplication;
import com.ixvibex.gps_compass.Prefs;

public class MapDistanceFormatter {

	static public String format(long distanceMeters) {
		float distance = 0;
		String unit="";
		String pref_speed_um=Prefs.getSpeedUM(CompassApplication.getInstance());
		if(pref_speed_um.equals("kn"))
		{
			if(distanceMeters>=100)
			{
				distance=(float) (distanceMeters/1852.0);
				unit="M";
			}
			else
			{
				distance=distanceMeters;
				unit="m";
			}
		}
		if(pref_speed_um.equals("k/h"))
		{
			if(distanceMeters>=1000)
			{
				unit="Km";
				distance=(float) (distanceMeters/1000.0);
			}
			else
			{
				distance=distanceMeters;
				unit="m";
			}
		}
		if(pref_speed_um.equals("m/h"))
		{
			if(distanceMeters>=1609.344)
			{
				unit="M";
				distance=(float) (distanceMeters/1609.344);
			}
			else
			{
				distance=distanceMeters;
				unit="m";
			}
		}
		if(pref_speed_um.equals("m/s"))
		{
			if(distanceMeters>=1000)
			{
				unit="Km";
				distance=(float) (distanceMeters/1000.0);
			}
			else
			{
				distance=distanceMeters;
				unit="m";
			}
		}
		// Two decimals: 2500 m in knots gives 2500/1852 = "1.35 M", and 50 m gives "50.00 m". An
		// unmatched preference leaves "0.00 " with no unit.
		return String.format("%.02f " + unit, distance);

	}
}
