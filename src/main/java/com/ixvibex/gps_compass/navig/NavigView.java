package com.ixvibex.gps_compass.navig;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/** SKELETON: to be written. */
public class NavigView extends View {

	public NavigView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStatus(int status) { }
	public int getStatus() { return 0; }
	public void setBoatLocation(Location l) { }
	public Location getBoatLocation() { return new Location(""); }
	public void setGpsOn() { }
	public boolean getGpsStatus() { return false; }
	public boolean routeKnown() { return false; }
	public void setWayPoint(float lat, float lon) { }
	public boolean isWaypointDefined() { return false; }
	public void setWindDir(float dir) { }
	public float getCompassBearing() { return 0; }
	public void compassFreeze() { }
	public void compassUnfreeze() { }
	public int getCompassMode() { return 0; }
	public void setCompassMode(int mode) { }
	public void setCompassRoute() { }
	public void setCompassRoute(float compass, float gps) { }
	public float getCompassRoute() { return 0; }
	public float getGpsRoute() { return 0; }
	public float getBearing() { return 0; }
	public float getRefAngleToNorth() { return 0; }
	public void setStartLine(Location l1, Location l2) { }
	public void startTimer(int seconds) { }
	public boolean isTimerStarted() { return false; }
	public void stopTimer() { }
	public void refineTimer() { }
	public void setSendInfo(boolean send) { }
	public void updatePreferences(Context context) { }
	public void cleanup() { }
}
