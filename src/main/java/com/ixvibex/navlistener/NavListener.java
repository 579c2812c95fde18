package com.ixvibex.navlistener;

import android.location.Location;

/**
 * One callback per reading. Only trueWindDirection and trueWindAngle carry a second flag,
 * manual; the others take just the value.
 */
public interface NavListener {
	public void waterSpeed(double val);
	public void trueWindSpeed(double val);
	public void trueWindDirection(double val, boolean manual);
	public void apparentWindSpeed(double val);
	public void apparentWindDirection(double val);
	public void apparentWindAngle(double val);
	public void speedOverGround(double val);
	public void velocityMadeGood(double kts);
	public void velocityMadeGoodToCourse(double kts);
	public void courseOverGround(double val);
	public void headingMagnetic(double val);
	public void courseToDestination(double val);
	public void currentDrift(double val);
	public void currentSet(double val);
	public void trueWindAngle(double val, boolean manual);
	public void location(Location val);
	public void waypoint(Location val);
}
