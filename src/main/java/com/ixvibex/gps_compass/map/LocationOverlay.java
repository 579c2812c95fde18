/*
 * Map overlay that turns a held, nearly still press into a dialog for adding a waypoint at the
 * touched point. onTouchEvent decides from the raw touch stream whether a press counts, and stores
 * that in tapEnable. onTap, which the map calls with the touched GeoPoint, uses that flag once and
 * offers waypoint, new-trip and continue-trip buttons. Each button checks limits through
 * checkLimits, then creates the waypoint and redraws the map.
 */
package com.ixvibex.gps_compass.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass_basic.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

public class LocationOverlay extends Overlay {

	/**
	 * Time of the current press in milliseconds; -1 means the press no longer qualifies.
	 */
	long lastTouch=-1;
	/**
	 * Set by a qualifying release and cleared by the next onTap.
	 */
	boolean tapEnable=false;
	float lastx=-1,lasty=-1;
	Context context;
	GeoPoint myGeoPoint;
	Map_Activity map;

	LocationOverlay(Context context) {
		this.context=context;
	}
	
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		int action=e.getAction();
		if(action==MotionEvent.ACTION_DOWN) {
			lastx=e.getX();
			lasty=e.getY();
			lastTouch=System.currentTimeMillis();
		}
		if(action==MotionEvent.ACTION_MOVE) {
			// The 10 dp margin is compared with the previous move sample, not with the press
			// origin, so only a single large jump cancels the press.
			int margin=Utils.dp2px(10, context);
			if(Math.abs(e.getX()-lastx)>margin || Math.abs(e.getY()-lasty)>margin)
				lastTouch=-1;
			lastx=e.getX();
			lasty=e.getY();
		}
		// The finger must stay down longer than 200 ms without being cancelled; shorter taps leave
		// tapEnable false.
		if(action==MotionEvent.ACTION_UP && lastTouch!=-1) {
			if(System.currentTimeMillis()-lastTouch>200)
				tapEnable=true;
		}
		// Returns false so the map still receives every event for panning and zooming.
		return false;
	}
	
	/**
	 * Returns true only when both licence checks pass. Otherwise it shows a toast for the first
	 * check that failed, with the fixed counts 30 and 5 in the message text.
	 */
	boolean checkLimits() {
		if (!NavigActivity.getInstance().checkLicLimits()) {
			Toast toast = Toast.makeText(map,
					map.getString(R.string.max_waypoint_reached_1) + " ("
							+ 30 + ") "
							+ map.getString(R.string.max_waypoint_reached_2),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (!NavigActivity.getInstance().checkLicLimits2()) {
			Toast toast = Toast.makeText(
					map,
					map.getString(R.string.max_stored_waypoint_reached_1)
							+ " (" + 5 + ") "
							+ map.getString(R.string.max_stored_waypoint_reached_2),
					Toast.LENGTH_LONG);
			toast.show();
		} else
			return true;
		return false;
	}
	
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Uses the flag once, so a later quick tap does nothing until another long press
		// qualifies.
		if(tapEnable) {
			tapEnable=false;
			
			// Adds the current trip's name to the message only when a current trip exists.
			String currentTripInfo="";
			if(Trips.getInstance().getCurrentTrip()!=null)
				currentTripInfo="\n\n"+context.getString(R.string.current_trip)+": "+Trips.getInstance().getCurrentTrip().name;
				
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		    alertDialog.setTitle(context.getString(R.string.waypoint)+"/"+context.getString(R.string.trip));
		    alertDialog.setMessage(context.getString(R.string.create_new_waypoint)+currentTripInfo);
		    // Kept in a field so the button listeners, which run later, can read the tapped point.
		    myGeoPoint=p;
		   
		    alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, context.getString(R.string.waypoint), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	if(checkLimits()) {
						// E6 values are microdegrees: 45500000 / 1E6 gives 45.5 degrees.
						Waypoint.newWaypoint((float)myGeoPoint.getLatitudeE6()/1E6f, (float)myGeoPoint.getLongitudeE6()/1E6f);
						map.redrawMapOverlays();
						Map_Activity.map.invalidate();
		        	}
		        }
		    }); 
		    
		    // Starts a trip whose only waypoint is the one just created.
		    alertDialog.setButton(android.content.DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.New)+" "+context.getString(R.string.trip), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	if(checkLimits()) {
						long waypointId=Waypoint.newWaypoint((float)myGeoPoint.getLatitudeE6()/1E6f, (float)myGeoPoint.getLongitudeE6()/1E6f);
						ArrayList<Long> wl=new ArrayList<Long>();
						wl.add(waypointId);
						Trips.getInstance().add(new Trips.Trip(null, 0, wl));
						map.redrawMapOverlays();
						Map_Activity.map.invalidate();
		        	}
		        }
		    });
		    
		    // The continue button is added only when the current trip id is positive.
		    if(Trips.getInstance().getCurrentTripId()>0) 
			    alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Continue)+" "+context.getString(R.string.trip), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {			        
			        	if(checkLimits()) {
				        	long waypointId=Waypoint.newWaypoint((float)myGeoPoint.getLatitudeE6()/1E6f, (float)myGeoPoint.getLongitudeE6()/1E6f);
				        	Trips.getInstance().addWaypointToCurrentTrip(waypointId);
				        	map.redrawMapOverlays();
		        			Map_Activity.map.invalidate();
			        	}
			        }
			    });
		   
		    alertDialog.show();
		   
			// Returning true marks the tap as handled.
			return true;
		}
		return false;
	}

}
