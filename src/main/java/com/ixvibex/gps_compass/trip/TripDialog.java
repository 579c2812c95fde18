/*
 * Shows a trip as a read-only table with one header row and one row per leg, giving each leg's
 * number, length, course and angle to the ground wind. The fragment registers with NavSource when
 * it builds its dialog and unregisters on OK or cancel. Of the callbacks it receives, only
 * trueWindDirection is used: it stores the wind angle and redraws the table at most once a second.
 * The trip is fixed when the fragment is constructed and is kept across re-creation by
 * setRetainInstance.
 */
package com.ixvibex.gps_compass.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.map.MapDistanceFormatter;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;
import com.google.android.maps.GeoPoint;

public class TripDialog extends DialogFragment
	implements NavListener
{
	
	TripAdapter adapter;
	
	Trips.Trip trip;
	GridView gridView;
	/**
	 * Last wind direction received; it stays 0 until the first callback, so until then the wind
	 * column is measured from 0.
	 */
	double groundWindDirection;
	
	public void unregisterListener() {
		NavSource.getInstance().removeListener(this);
	}
	
	class TripAdapter extends BaseAdapter
	{
		final static int
			LEG_FIELD = 0,
			LEN_FIELD = 1,
			DIR_FIELD = 2,
			WIND_FIELD = 3,
			N_FIELDS = 4;
		
		@Override
		public int getCount() {
			// Four cells per waypoint: the header row plus one row per leg between consecutive
			// waypoints, e.g. 3 waypoints give 12 cells, with rows for legs 1 and 2; an empty trip
			// gives 0 cells.
			return ((trip.waypoints.size()-1)*N_FIELDS) + N_FIELDS;	
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView != null) {
		        row = convertView;
		    } else {
		        LayoutInflater inflater = LayoutInflater.from(getActivity());
		        row = inflater.inflate(R.layout.trip_dialog_item, parent, false);
		        // The cell's own text colours, which a wind cell overwrites and a recycled cell gets back.
		        row.setTag(((TextView) row.findViewById(R.id.tripGridItem)).getTextColors());
		    }
			
			TextView cell = (TextView) row.findViewById(R.id.tripGridItem);
			cell.setTextColor((ColorStateList) row.getTag());

			
			// Row 0 is the header and row k shows leg k, which joins waypoints k-1 and k; e.g.
			// position 9 is row 2, field 1, the length of the leg from waypoint 1 to waypoint 2.
			int leg = position/N_FIELDS;
			GeoPoint waypoints[] = null;
			double direction = 0;
			if(leg > 0) {
				waypoints = trip.getTripLegAsGeopoints(leg-1);
				direction =  Calc.getCourseBetweenGeoPoints(waypoints[0], waypoints[1]);
			}
			switch(position%N_FIELDS) {
				case LEG_FIELD:
					if(leg == 0)
						cell.setText(getActivity().getString(R.string.leg	));
					else
						cell.setText((""+leg));
					break;
				case LEN_FIELD:
					if(leg == 0)
						cell.setText(getActivity().getString(R.string.distance));
					else {
						double len = Calc.getDistanceBetweenGeoPoints(waypoints[0], waypoints[1]);
						cell.setText(MapDistanceFormatter.format(Math.round(len)));
					}
					break;
				case DIR_FIELD:
					if(leg == 0)
						cell.setText(getActivity().getString(R.string.heading));
					else
						cell.setText(Math.round(Calc.getCourseBetweenGeoPoints(waypoints[0], waypoints[1]))+"°");					
					break;
				case WIND_FIELD:
					// Computed for the header row too, with direction 0, but shown only for leg
					// rows, where the sign picks the colour: one for zero or positive, another for
					// negative.
					float sa = Calc.signed_acute_angle((float)groundWindDirection, (float)direction);
					if(leg == 0)
						cell.setText(getActivity().getString(R.string.wind_direction_));
					else {
						cell.setText(Math.round(sa)+"°");
						if(sa >= 0)
							cell.setTextColor(0xff009600);
						else
							cell.setTextColor(0xffff0000);
						
					}
					break;
			}
			return row;
		}
		
	}
	
	long lastTime = 0;
	@Override
	public void trueWindDirection(double angle, boolean manual) {
		groundWindDirection = angle;
		
		long now = System.currentTimeMillis();
		// Throttles redraws to one per second while still storing every angle, so the next redraw
		// shows the newest value.
		if(now-lastTime > 1000) {
			lastTime = now;
			// The activity is null once the fragment is detached, and the redraw is then skipped;
			// notifyDataSetChanged is posted to the UI thread because the adapter must be changed
			// there.
			Activity a = this.getActivity();
			if(a != null)
				a.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
		}
	}
	
	/**
	 * The no-argument form, which the framework uses to re-create fragments, takes whichever trip
	 * Trips marks current at that moment.
	 */
	public TripDialog() {
		trip = Trips.getInstance().getCurrentTrip();
	}
	
	
	
	TripDialog(Trips.Trip trip) {
		this.trip = trip;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
		setRetainInstance(true);
	
		// With no trip, no dialog is built and no listener is registered.
		if(trip == null)
			return null;
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.trip_dialog, null);
        
        b.setView(view);
        
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				unregisterListener();
			}});
        
        gridView = (GridView)view.findViewById(R.id.tripGridView);
        
        adapter = new TripAdapter();
		gridView.setAdapter(adapter);

		b.setMessage(trip.name).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   unregisterListener();
	           }});
		
		// Registered only after the adapter exists, because trueWindDirection notifies the
		// adapter.
		NavSource.getInstance().addListener(this);
			
		return b.create();
	}

	/**
	 * The fragment puts its own cancel listener on the dialog in place of the builder's, so the
	 * back button arrives here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		unregisterListener();
	}

	/**
	 * The remaining NavListener callbacks are ignored, since the table depends only on the wind
	 * direction.
	 */
	@Override
	public void waterSpeed(double speed) {
	}

	@Override
	public void trueWindSpeed(double speed) {
	}

	@Override
	public void trueWindAngle(double angle, boolean manual) {
	}

	@Override
	public void apparentWindSpeed(double speed) {
	}

	@Override
	public void apparentWindAngle(double angle) {
	}

	@Override
	public void headingMagnetic(double heading) {
	}

	@Override
	public void location(Location loc) {
	}

	@Override
	public void velocityMadeGood(double vmg) {
	}

	@Override
	public void velocityMadeGoodToCourse(double vmg) {
	}

	@Override
	public void speedOverGround(double speed) {
	}

	@Override
	public void courseOverGround(double course) {
	}

	@Override
	public void apparentWindDirection(double angle) {
	}

	@Override
	public void waypoint(Location wp) {
	}

	@Override
	public void courseToDestination(double course) {
	}

	@Override
	public void currentDrift(double drift) {
	}

	@Override
	public void currentSet(double set) {
	}
}
