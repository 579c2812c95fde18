/*
 * Creates, moves and looks up waypoint rows in the "waypoint" table and the current-waypoint value
 * in "config". The coordinate overloads of newWaypoint write to the database directly. The
 * Activity overloads open a WaypointDlg at the boat position, and its OK button calls back into
 * newWaypoint to create the row.
 */
package com.ixvibex.gps_compass.waypoints;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.navig.NavigActivity;

public class Waypoint {

	public static int newWaypoint(float lat, float lon) {
		return newWaypoint(lat, lon, 0);
	}
	
	/**
	 * Only the first config row is compared; with no row the result is false, and the cursor is
	 * closed on both paths.
	 */
	public static boolean isCurrentWP(long wp_id) {
		Cursor cu = NavigActivity.getInstance().dataBase.query(
				"config", new String[] { "config_current_waypoint" },
				null, null, null, null, null);
		if (cu.moveToFirst() == true) {
			int current_wp_id = cu.getInt(cu.getColumnIndex("config_current_waypoint"));
			cu.close();
			return current_wp_id == wp_id;
		} else {
			cu.close();
			return false;
		}
	}
	
	/**
	 * Writes -1 to every config row, since the where clause is null, and clears the navigation
	 * target with -1 coordinates.
	 */
	public static void resetCurrentWP() {
		ContentValues values = new ContentValues();
		values.put("config_current_waypoint", -1);
		NavigActivity.getInstance().dataBase.update("config", values, null, null);
		NavigActivity.getInstance().setWayPoint( -1.0f,-1.0f,false);
	}
	
	/**
	 * Inserts under a placeholder name, reads the new id, then renames the row after it, so id 7
	 * becomes "waypoint_7". SQLite's last_insert_rowid() is per connection, so the query must use
	 * the same handle as the insert.
	 */
	public static int newWaypoint(float lat, float lon, int startLine) {
		//save WP in db
		ContentValues values = new ContentValues();
		values.put("waypoint_name", "xx");
		values.put("waypoint_latitude", lat);
		values.put("waypoint_longitude", lon);
		values.put("waypoint_type", 0);
		values.put("waypoint_start_line", startLine);
		DBData.getInstance().getWritableDatabase().insertOrThrow("waypoint", null, values);
		// trick to get last_insert_rowid()
		Cursor cur = DBData.getInstance().getWritableDatabase().rawQuery("select last_insert_rowid();", null);
		cur.moveToFirst();
		int wp_id = cur.getInt(0);
		cur.close();
		//set waypoint name
		values.clear();
		values.put("waypoint_name", "waypoint_" + wp_id);
		DBData.getInstance().getWritableDatabase().update("waypoint", values, "_id = " + wp_id, null);
		return wp_id;
	}
	
	public static void saveWaypoint(float lat, float lon, long wp_id) {
		//save WP in db
		ContentValues values = new ContentValues();
		values.put("waypoint_latitude", lat);
		values.put("waypoint_longitude", lon);
		DBData.getInstance().getWritableDatabase().update("waypoint", values, "_id=" + wp_id, null);
		values.clear();
	}
	
	public static void newWaypoint(Activity caller, int startLine){
		newWaypoint(caller, startLine, null);
	}
	
	/**
	 * Without a GPS fix the dialog starts at 0,0. A nonzero startLine makes the dialog look up
	 * that start line's existing waypoint and edit it.
	 */
	public static void newWaypoint(Activity caller, int startLine, WaypointDlg.WaypointDlgListener listener){
		WaypointDlg dlg;
		double lat=0.0;
		double lon=0.0;
		
		if(NavigActivity.getInstance().instrument.getGpsStatus()) {
			lat = NavigActivity.getInstance().instrument.getBoatLocation().getLatitude();
			lon = NavigActivity.getInstance().instrument.getBoatLocation().getLongitude();
		}
		
		if(startLine != 0){
			dlg = new WaypointDlg(NavigActivity.getInstance(), caller, lat, lon, startLine);
		} else {
			dlg = new WaypointDlg(NavigActivity.getInstance(), caller, lat, lon);
		}
		dlg.setListener(listener);
		dlg.dlg();
	}
	
	
}
