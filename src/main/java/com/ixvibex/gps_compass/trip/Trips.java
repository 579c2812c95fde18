/*
 * Holds the in-memory list of trips, each an ordered list of waypoint ids, and mirrors it to the
 * trip and waypoint tables. A trip row carries its name and a current flag; a waypoint row points
 * back to its trip and holds its 1-based position. loadFromDB rebuilds the list from the tables,
 * while add, remove and addWaypointToCurrentTrip change the list and write the change through. The
 * single instance is published by the constructor, so getInstance returns null until a Trips has
 * been built.
 */
package com.ixvibex.gps_compass.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass_basic.R;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class Trips 
{
	public static class Trip {
		public String name;
		public ArrayList<Long> waypoints;
		/**
		 * Row id in the trip table; ids start at 1 because 0 stands for no current trip.
		 */
		long id;
		public void add(long id) {
			waypoints.add(id);
		}
		String getName() {
			return name;
		}
		public boolean isCurrent() {
			return id == Trips.getInstance().currentTrip;
		}
		/**
		 * Inserts the trip row flagged current, links each waypoint with positions 1, 2, 3 in list
		 * order, then clears the flag on every other trip so only this one stays current.
		 */
		void saveToDB() {
			ContentValues v = new ContentValues();
			
			v.put("trip_name", name);
			v.put("_id", id);
			v.put("trip_current", 1);
			
			NavigActivity.getInstance().dataBase.insert("trip", null, v);
			
			v.clear();			
			int position = 1;
			for(long wp : waypoints) {
				v.put("waypoint_trip", id);
				v.put("waypoint_trip_position", position++);
				DBData.getInstance().getWritableDatabase().update("waypoint", v, "_id="+wp, null);
			}
			v.clear();
			v.put("trip_current", 0);
			DBData.getInstance().getWritableDatabase().update("trip", v, "_id!="+id, null);
		}
		/**
		 * Rewrites the name and renumbers every waypoint from 1, so call it after the waypoint
		 * list changes.
		 */
		void updateToDB() {
			ContentValues v = new ContentValues();
			v.put("trip_name", name);
			NavigActivity.getInstance().dataBase.update("trip", v, "_id="+id, null);
			v.clear();
			int position = 1;
			for(long wp : waypoints) {
				v.put("waypoint_trip", id);
				v.put("waypoint_trip_position", position++);
				DBData.getInstance().getWritableDatabase().update("waypoint", v, "_id="+wp, null);
			}
		}
		/**
		 * Deletes the waypoint rows themselves, not only their link, and clears the current
		 * waypoint if it was one of them.
		 */
		void removeFromDB() {
			DBData.getInstance().getWritableDatabase().delete("trip", "_id="+id, null);
			for(long wp : waypoints)
			{
				DBData.getInstance().getWritableDatabase().delete("waypoint", "_id="+wp, null);
				if(Waypoint.isCurrentWP(wp))
					Waypoint.resetCurrentWP();
			}
		}
		
		/**
		 * Leg k runs from waypoint k to waypoint k+1, so valid k is 0 to size-2; returns null when
		 * k is out of range or either row is missing.
		 */
		public GeoPoint[] getTripLegAsGeopoints(int number) {
			if(number < 0 || number+1 >= waypoints.size()) {
				return null;
			}
			GeoPoint gp[] = new GeoPoint[2];
			
			
			Cursor c = DBData.getInstance().getWritableDatabase().query("waypoint", 
					new String[] { "waypoint_latitude", "waypoint_longitude"},
					"_id="+waypoints.get(number), null, null, null, null);
			
			if(c.moveToFirst()) {
				// GeoPoint takes microdegrees, so 52.5 becomes 52500000; the cast truncates toward
				// zero.
				gp[0] = new GeoPoint((int)(c.getDouble(0)*1e6), (int)(c.getDouble(1)*1e6));
				c.close();
			} else {
				c.close();
				return null;
			}
			
			c = DBData.getInstance().getWritableDatabase().query("waypoint", 
					new String[] { "waypoint_latitude", "waypoint_longitude"},
					"_id="+waypoints.get(number+1), null, null, null, null);
			
			if(c.moveToFirst()) {
				gp[1] = new GeoPoint((int)(c.getDouble(0)*1e6), (int)(c.getDouble(1)*1e6));
				c.close();
			} else {
				c.close();
				return null;
			}
			return gp;
		}
		
		/**
		 * Same leg lookup, but returns plain degrees as [point][latitude, longitude].
		 */
		public Double[][] getTripLegAsCoordinates(int number) {
			if(number < 0 || number+1 >= waypoints.size()) {
				return null;
			}
			Double gp[][] = new Double[2][2];
			
			
			Cursor c = DBData.getInstance().getWritableDatabase().query("waypoint", 
					new String[] { "waypoint_latitude", "waypoint_longitude"},
					"_id="+waypoints.get(number), null, null, null, null);
			
			if(c.moveToFirst()) {
				gp[0][0] = c.getDouble(0);
				gp[0][1] = c.getDouble(1);
				c.close();
			} else {
				c.close();
				return null;
			}
			
			c = DBData.getInstance().getWritableDatabase().query("waypoint", 
					new String[] { "waypoint_latitude", "waypoint_longitude"},
					"_id="+waypoints.get(number+1), null, null, null, null);
			
			if(c.moveToFirst()) {
				gp[1][0] = c.getDouble(0);
				gp[1][1] = c.getDouble(1);
				c.close();
			} else {
				c.close();
				return null;
			}
			return gp;
		}
		
		public Double[] getTripWaypointAsCoordinates(int number) {
			if(number < 0 || number >= waypoints.size()) {
				return null;
			}
			Double gp[] = new Double[2];
			
			
			Cursor c = DBData.getInstance().getWritableDatabase().query("waypoint", 
					new String[] { "waypoint_latitude", "waypoint_longitude"},
					"_id="+waypoints.get(number), null, null, null, null);
			
			if(c.moveToFirst()) {
				gp[0] = c.getDouble(0);
				gp[1] = c.getDouble(1);
				c.close();
			} else {
				c.close();
				return null;
			}
			return gp;
		}
		
		
		public Trip(String name, long id, ArrayList<Long> waypoints) {
			this.name = name;
			this.id = id;
			this.waypoints = waypoints;
		}
		public Trip() {
			waypoints = new ArrayList<Long>();
		}
		/**
		 * Returns null for an empty trip or a missing row.
		 */
		public Double[] getLastWaypointCoordinates() {
			Double gp[] = null;
			if(waypoints.size() >=1) {
				Cursor c = DBData.getInstance().getWritableDatabase().query("waypoint", 
						new String[] { "waypoint_latitude", "waypoint_longitude"},
						"_id="+waypoints.get(waypoints.size() - 1), null, null, null, null);
			
				if(c.moveToLast()) {
					gp = new Double[2];
					gp[0] = c.getDouble(0);
					gp[1] = c.getDouble(1);
				}
				c.close();
			}
			return gp;
		}
	}
	
	public Trips(Context context) {
		this.context = context;
		Trips.instance = this;
		trips = new ArrayList<Trip>();
	}
	
	/**
	 * Flags the given row and clears the flag on all others, so at most one trip row stays
	 * flagged.
	 */
	public void setCurrentTripId(long id) {
		currentTrip = id;
		ContentValues v = new ContentValues();
		v.put("trip_current", 1);
		DBData.getInstance().getWritableDatabase().update("trip", v, "_id="+id, null);
		v.clear();
		v.put("trip_current", 0);
		DBData.getInstance().getWritableDatabase().update("trip", v, "_id!="+id, null);
	}
	
	public long getCurrentTripId() {
		return currentTrip;
	}
	
	/**
	 * Linear search; null when no trip is current or the current id is not in the list.
	 */
	public Trip getCurrentTrip() {
		if(currentTrip != 0) {
			Iterator<Trip> iterator = trips.iterator();
			while(iterator.hasNext()) {
				Trip w = iterator.next();
				if(w.id == currentTrip) {
					return w;
				}
			}
		}
		return null;
	}
	
	public static Trips getInstance() {
		return instance;
	}
	
	/**
	 * Relies on the list being in ascending id order, which loadFromDB's ORDER BY and add's
	 * appending keep; ids 1, 2, 5 give 6, and an empty list gives 1.
	 */
	long nextTripId() {
		if(trips.size() == 0)
			return 1;
		else
			return trips.get(trips.size()-1).id+1;
	}
	
	/**
	 * Any id already on t is replaced, the new trip becomes current, and a missing name defaults
	 * to the trip string plus "_" and the id.
	 */
	public void add(Trip t) {
		t.id = nextTripId();
		trips.add(t);
		currentTrip = t.id;
		if(t.name == null)
			t.name = context.getString(R.string.trip)+"_"+t.id;
		t.saveToDB();
	}
	
	public void add() {
		Trip t = new Trip();
		t.id = nextTripId();
		trips.add(t);
		currentTrip = t.id;
		t.name = context.getString(R.string.trip)+"_"+t.id;
		t.saveToDB();
	}
	
	public void remove(Long id) {
		int i = 0;
		Iterator<Trip> iterator = trips.iterator();
		while(iterator.hasNext()) {
			Trip w = iterator.next();
			// The list is changed right before break, so the iterator is never advanced
			// afterwards.
			if(w.id == id) {
				if(currentTrip == id)
					currentTrip = 0;
				w.removeFromDB();
				trips.remove(i);
				break;
			}
			i++;
		}
	}
	
	/**
	 * Does nothing when no trip is current; the waypoint is appended at the end of the trip.
	 */
	public void addWaypointToCurrentTrip(long id) {
		if(currentTrip != 0) {
			Trip t = getTrip(currentTrip);
			if(t != null) {
				t.add(id);
				t.updateToDB();
			}
		}
	}
	
	Trip getTrip(long rowid) {
		Iterator<Trip> iterator = trips.iterator();
		while(iterator.hasNext()) {
			Trip t = iterator.next();
			if(t.id == rowid) {
				return t;
			}
		}
		return null;
	}
	
	public void loadFromDB() {
		long currentId = 0;
		String name = null;
		long waypointId = 0;
		ArrayList<Long> waypoints = null;
		trips.clear();
		String query = "SELECT trip._id,trip.trip_name,waypoint._id,trip_current"
				+" FROM trip"
				+" LEFT JOIN waypoint"
				+" ON waypoint.waypoint_trip=trip._id"
				+" ORDER BY trip._id,waypoint_trip_position";
				
		Cursor c = DBData.getInstance().getWritableDatabase().rawQuery(query, null);
		while(c.moveToNext()) {
			// Rows come grouped by trip id and ordered by position, so a new id closes the
			// previous trip; e.g. rows (1,A,10), (1,A,11), (2,B,null) give trip 1 with [10, 11]
			// and trip 2 with none.
			if(c.getInt(0) != currentId) { // new trip
				if(currentId != 0)
					trips.add(new Trip(name, currentId, waypoints));
				
				currentId = c.getLong(0);
				name = c.getString(1);
				waypoints = new ArrayList<Long>();
				// currentTrip is overwritten only by a flagged row, so it keeps its old value if
				// no row is flagged.
				if(c.getInt(3) == 1)
					currentTrip = currentId;
			}
			waypointId = c.getLong(2);
			// A trip with no waypoints comes as one row with a NULL waypoint id.
			if(!c.isNull(2))
				waypoints.add(waypointId);
		}
		// Flushes the last trip, which no following row closes.
		if(currentId != 0)
			trips.add(new Trip(name, currentId, waypoints));
	
		c.close();
	}
	
	
	long currentTrip = 0;
	
	
	Context context;
	
	static Trips instance;
	
	public ArrayList<Trip> trips;
}
