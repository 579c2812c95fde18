/*
 * Shows an AlertDialog where a waypoint's latitude and longitude are typed in one of three
 * layouts: whole degrees with minutes and seconds, decimal degrees, or whole degrees with decimal
 * minutes. initWP shows the fields of the current layout and fills them from the latitude and
 * longitude fields. getWP parses and range-checks the fields back into latitude and longitude, and
 * the format button chains the two to switch layout while keeping the position. On OK the dialog
 * either creates a waypoint through Waypoint.newWaypoint when wpId is negative or updates the
 * existing row, so a constructor must set wpId and the start-line value before dlg() runs.
 */
package com.ixvibex.gps_compass.waypoints;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvibex.gps_compass.map.Map_Activity;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass_basic.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class WaypointDlg {

	/**
	 * Working coordinates in decimal degrees; getWP and getGpsWP overwrite them, initWP reads
	 * them.
	 */
	double latitude;
	double longitude;
	String name;
	/**
	 * Row id of the waypoint being edited, or -1 when OK should create a new row.
	 */
	int wpId;
	/**
	 * Static, so each new dialog replaces it for every instance; it supplies the database, the GPS
	 * instrument and the inflater service.
	 */
	static NavigActivity myNavig;
	Activity activity;
	/**
	 * Selects which input fields are shown and parsed; formatWP cycles it.
	 */
	int waypointMode = WaypointsActivity.WAYPOINT_MODE_3_FIELDS;

	AlertDialog alertDialog;
	View dialogLayout;	
	WaypointDlgListener listener;
	/**
	 * Start-line value stored with a new waypoint; when nonzero, saving an existing waypoint also
	 * refreshes the start line.
	 */
	int startLineType;
	
	public interface WaypointDlgListener {
		void onWaypointCreated(long wpId);
	}

	public WaypointDlg(NavigActivity mainNavig, Activity dialogActivity, double latitude, double longitude) {
		myNavig = mainNavig;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = dialogActivity.getString(R.string.new_waypoint);
		this.activity = dialogActivity;
		wpId = -1;
		startLineType = 0;
	}

	/**
	 * Looks up the first waypoint whose waypoint_start_line equals startLine; if one exists the
	 * dialog edits it, otherwise OK creates one tagged with startLine.
	 */
	public WaypointDlg(NavigActivity mainNavig, Activity dialogActivity, double latitude, double longitude,
			int startLine) {
		myNavig = mainNavig;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = dialogActivity.getString(R.string.new_waypoint);
		this.activity = dialogActivity;
		// read original waypoint number
		Cursor cu = myNavig.dataBase.query("waypoint", new String[] { "_id" },
				"waypoint_start_line="+startLine, null, null, null, null);
		if (cu.moveToFirst() == true) {
			this.wpId = cu.getInt(0);
		} else {
			this.wpId = -1;
		}
		cu.close();
		startLineType = startLine;
	}

	/**
	 * For a caller that already knows the row and its name, so no lookup is done.
	 */
	public WaypointDlg(NavigActivity mainNavig, Activity dialogActivity, double latitude,
			double longitude, String name, int wpId, int startLine) {
		myNavig = mainNavig;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.activity = dialogActivity;
		this.wpId = wpId;
		startLineType = startLine;
	}

	void setListener(WaypointDlgListener listener){
		this.listener = listener;
	}
	
	/**
	 * Every field's visibility is set in each branch because formatWP reuses the same inflated
	 * layout, and a field left visible from the previous layout would show stale input. With
	 * setCoord false only the layout changes and the fields keep their current text.
	 */
	public void initWP(boolean setCoord) {		
		EditText latitude_gradi;
		EditText latitude_gradi_1;
		EditText latitude_primi;
		EditText latitude_primi_1;
		EditText latitude_secondi;
		EditText longitude_gradi;
		EditText longitude_gradi_1;
		EditText longitude_primi;
		EditText longitude_primi_1;
		EditText longitude_secondi;
		TextView longitude_primi_post;
		TextView longitude_secondi_post;
		TextView latitude_primi_post;
		TextView latitude_secondi_post;

		latitude_gradi = (EditText) dialogLayout.findViewById(R.id.latitude_gradi);
		latitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_gradi_1);
		latitude_primi = (EditText) dialogLayout.findViewById(R.id.latitude_primi);
		latitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_primi_1);
		latitude_secondi = (EditText) dialogLayout.findViewById(R.id.latitude_secondi);
		longitude_gradi = (EditText) dialogLayout.findViewById(R.id.longitude_gradi);
		longitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_gradi_1);
		longitude_primi = (EditText) dialogLayout.findViewById(R.id.longitude_primi);
		longitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_primi_1);
		longitude_secondi = (EditText) dialogLayout.findViewById(R.id.longitude_secondi);
		longitude_primi_post = (TextView) dialogLayout.findViewById(R.id.longitude_primi_post);
		longitude_secondi_post = (TextView) dialogLayout.findViewById(R.id.longitude_secondi_post);
		latitude_primi_post = (TextView) dialogLayout.findViewById(R.id.latitude_primi_post);
		latitude_secondi_post = (TextView) dialogLayout.findViewById(R.id.latitude_secondi_post);

		TextView wp_name;
		wp_name = (TextView) dialogLayout.findViewById(R.id.wp_name);
		wp_name.setText(name);

		Button format_wp_button;
		format_wp_button = (Button) dialogLayout.findViewById(R.id.format_wp_button);

		if (waypointMode == WaypointsActivity.WAYPOINT_MODE_DECIMAL) {
			longitude_primi_post.setVisibility(View.GONE);
			longitude_secondi_post.setVisibility(View.GONE);
			latitude_primi_post.setVisibility(View.GONE);
			latitude_secondi_post.setVisibility(View.GONE);
			latitude_gradi_1.setVisibility(View.VISIBLE);
			latitude_gradi.setVisibility(View.GONE);
			latitude_primi.setVisibility(View.GONE);
			latitude_secondi.setVisibility(View.GONE);
			longitude_gradi_1.setVisibility(View.VISIBLE);
			longitude_gradi.setVisibility(View.GONE);
			longitude_primi.setVisibility(View.GONE);
			longitude_secondi.setVisibility(View.GONE);
			latitude_primi_1.setVisibility(View.GONE);
			longitude_primi_1.setVisibility(View.GONE);
			format_wp_button.setText("-°-.-'");
		} else if (waypointMode == WaypointsActivity.WAYPOINT_MODE_DECIMAL_PRIMI) {
			longitude_primi_post.setVisibility(View.VISIBLE);
			longitude_secondi_post.setVisibility(View.GONE);
			latitude_primi_post.setVisibility(View.VISIBLE);
			latitude_secondi_post.setVisibility(View.GONE);
			latitude_gradi_1.setVisibility(View.GONE);
			latitude_gradi.setVisibility(View.VISIBLE);
			latitude_primi.setVisibility(View.GONE);
			latitude_primi_1.setVisibility(View.VISIBLE);
			latitude_secondi.setVisibility(View.GONE);
			longitude_gradi_1.setVisibility(View.GONE);
			longitude_gradi.setVisibility(View.VISIBLE);
			longitude_primi.setVisibility(View.GONE);
			longitude_primi_1.setVisibility(View.VISIBLE);
			longitude_secondi.setVisibility(View.GONE);
			format_wp_button.setText("-°-'-\"");
		} else {
			longitude_primi_post.setVisibility(View.VISIBLE);
			longitude_secondi_post.setVisibility(View.VISIBLE);
			latitude_primi_post.setVisibility(View.VISIBLE);
			latitude_secondi_post.setVisibility(View.VISIBLE);
			latitude_gradi_1.setVisibility(View.GONE);
			latitude_gradi.setVisibility(View.VISIBLE);
			latitude_primi.setVisibility(View.VISIBLE);
			latitude_secondi.setVisibility(View.VISIBLE);
			longitude_gradi_1.setVisibility(View.GONE);
			longitude_gradi.setVisibility(View.VISIBLE);
			longitude_primi.setVisibility(View.VISIBLE);
			longitude_secondi.setVisibility(View.VISIBLE);
			latitude_primi_1.setVisibility(View.GONE);
			longitude_primi_1.setVisibility(View.GONE);
			format_wp_button.setText("-.-°");
		}

		if (setCoord == true) {
			if (waypointMode == WaypointsActivity.WAYPOINT_MODE_3_FIELDS) {
				double L;
				boolean isNeg;
				// Degrees, minutes and seconds are split from the absolute value and the sign goes
				// on the degree text, so 45.5125 gives 45, 30 and 45, and -12.25 gives "-12", 15
				// and 0. Using the absolute value keeps minutes and seconds non-negative, as getWP
				// requires.
				L = latitude;
				isNeg = false;
				if (L < 0) {
					isNeg = true;
					L = -L;
				}
				int x;
				double y;
				x = (int) L;
				// Prepending the sign by hand keeps it when the degrees are zero: -0.5 shows "-0",
				// which getWP reads back as negative through startsWith("-").
				latitude_gradi.setText((isNeg ? "-" : "") + x);

				y = L - x;
				y = 60 * y;

				x = (int) y;
				latitude_primi.setText(x + "");

				y = (y - x) * 60.0;

				DecimalFormat myFormatter = new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				// The separator is forced to '.' so Float.parseFloat and Double.parseDouble in
				// getWP can read the text back whatever the device locale.
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				myFormatter.applyPattern("#.###");
				latitude_secondi.setText(myFormatter.format(y));

				L = longitude;
				isNeg = false;
				if (L < 0) {
					isNeg = true;
					L = -L;
				}
				x = (int)L;
				longitude_gradi.setText((isNeg ? "-" : "") + x);

				y = L - x;
				y = 60 * y;

				x = (int) y;
				longitude_primi.setText(x + "");

				y = (y - x) * 60.0;
				longitude_secondi.setText(myFormatter.format(y));
			} else if (waypointMode == WaypointsActivity.WAYPOINT_MODE_DECIMAL) {

				DecimalFormat myFormatter = new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				myFormatter.applyPattern("#.######");
				latitude_gradi_1.setText(myFormatter.format(latitude));
				longitude_gradi_1.setText(myFormatter.format(longitude));
			} else {// waypointMode == 2
				// Decimal-minutes layout: 45.5125 shows 45 degrees and "30.75" minutes, with up to
				// six decimal places.
				double L;
				boolean isNeg;
				L = latitude;
				isNeg = false;
				if (L < 0) {
					isNeg = true;
					L = -L;
				}
				double y;
				int x;

				DecimalFormat myFormatter= new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				myFormatter.applyPattern("#.######");
				x = (int)L;
				latitude_gradi.setText((isNeg ? "-" : "") + x);

				y = L - x;
				y = 60 * y;

				latitude_primi_1.setText(myFormatter.format(y));

				L = longitude;
				isNeg = false;
				if (L < 0) {
					isNeg = true;
					L = -L;
				}

				x = (int) L;
				longitude_gradi.setText((isNeg ? "-" : "") + x);

				y = L - x;
				y = 60 * y;

				longitude_primi_1.setText(myFormatter.format(y));
			}
		}
	}

	/**
	 * An empty field counts as 0, so blank minutes or seconds are allowed; any other non-integer
	 * text throws NumberFormatException, which getWP turns into the invalid-entry toast.
	 */
	int parseIntOr0 (EditText et) {
		int i;
		String s = et.getText().toString();
	    if( s.length() == 0 )
	    	i = 0;
	    else
	    	i = Integer.parseInt(s);
		return i;
	}

	float parseFloatOr0 (EditText et) {
		float f;
		String s = et.getText().toString();
	    if( s.length() == 0 )
	    	f = 0.0F;
	    else
	    	f = Float.parseFloat(s);
		return f;
	}

	void invalidInput() {
		Toast toast = Toast.makeText(activity, activity
				.getString(R.string.invalid_entry), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Reads the fields of the current layout into decimal degrees and stores them in latitude and
	 * longitude only when every check passes. On any failure it shows the invalid-entry toast,
	 * returns false and leaves the old values in place.
	 */
	public boolean getWP() {
		double lat;
		double lon;

		EditText latitude_gradi;
		EditText latitude_gradi_1;
		EditText latitude_primi;
		EditText latitude_primi_1;
		EditText latitude_secondi;
		EditText longitude_gradi;
		EditText longitude_gradi_1;
		EditText longitude_primi;
		EditText longitude_primi_1;
		EditText longitude_secondi;

		latitude_gradi = (EditText) dialogLayout.findViewById(R.id.latitude_gradi);
		latitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_gradi_1);
		latitude_primi = (EditText) dialogLayout.findViewById(R.id.latitude_primi);
		latitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_primi_1);
		latitude_secondi = (EditText) dialogLayout.findViewById(R.id.latitude_secondi);
		longitude_gradi = (EditText) dialogLayout.findViewById(R.id.longitude_gradi);
		longitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_gradi_1);
		longitude_primi = (EditText) dialogLayout.findViewById(R.id.longitude_primi);
		longitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_primi_1);
		longitude_secondi = (EditText) dialogLayout.findViewById(R.id.longitude_secondi);

		int lat_primi;
		float lat_secondi;
		int lon_primi;
		float lon_secondi;

		int lat_gradi;
		int lon_gradi;

		if (waypointMode == WaypointsActivity.WAYPOINT_MODE_3_FIELDS) {			
			try {
				lat_gradi = parseIntOr0(latitude_gradi);
				lat_primi = parseIntOr0(latitude_primi);
				lat_secondi = parseFloatOr0(latitude_secondi);
				lon_gradi = parseIntOr0(longitude_gradi);
				lon_primi = parseIntOr0(longitude_primi);
				lon_secondi = parseFloatOr0(longitude_secondi);
			} catch(NumberFormatException nfe) {
				invalidInput();
				return false;
			}
			
			// Each part is checked on its own first, then the combined value is checked again,
			// because 90 degrees 30 minutes passes the part checks but yields 90.5.
			if ((lon_gradi < -180 || lon_gradi > 180) || (lat_gradi < -90 || lat_gradi > 90))
			{
				invalidInput();
				return false;
			}
			
			if ((lat_primi < 0 || (lat_primi >= 60)) || (lon_primi < 0 || (lon_primi >= 60)))
			{
				invalidInput();
				return false;
			}
			
			if ((lat_secondi < 0 || (lat_secondi >= 60)) || (lon_secondi < 0 || (lon_secondi >= 60)))
			{
				invalidInput();
				return false;
			}

			// The sign comes from the text, not from lon_gradi, since "-0" parses to 0; "-0", 30,
			// 0 gives -0.5. Minutes and seconds are subtracted for a negative value, so "-12", 15,
			// 0 gives -12.25.
			if (longitude_gradi.getText().toString().startsWith("-")) {
				lon = (lon_gradi - (lon_primi / 60.0) - (lon_secondi / 3600.0));
			} else {
				lon = (lon_gradi + (lon_primi / 60.0) + (lon_secondi / 3600.0));
			}

			if (latitude_gradi.getText().toString().startsWith("-")) {
				lat = (lat_gradi - (lat_primi / 60.0) - (lat_secondi / 3600.0));
			} else {
				lat = (lat_gradi + (lat_primi / 60.0) + (lat_secondi / 3600.0));
			}

			if ((lat < -90.0) || (lat > 90.0) || (lon < -180.0) || (lon > 180.0)) {
				invalidInput();
				return false;
			}

		} else if (waypointMode == WaypointsActivity.WAYPOINT_MODE_DECIMAL) {
			// In this layout an empty field is not read as 0; parseDouble rejects it and the input
			// is invalid.
			try {
				lat = Double.parseDouble(latitude_gradi_1.getText().toString());
				lon = Double.parseDouble(longitude_gradi_1.getText().toString());					
			} catch(NumberFormatException nfe) {
				invalidInput();
				return false;
			}
			if ((lat < -90.0) || (lat > 90.0) || (lon < -180.0) || (lon > 180.0)) {
				invalidInput();
				return false;
			}
		} else {// waypointMode == 2
			double lat_primi_1;
			double lon_primi_1;

			try {
				lat_gradi = parseIntOr0(latitude_gradi);
				lat_primi = parseIntOr0(latitude_primi);
				lon_gradi = parseIntOr0(longitude_gradi);
				lon_primi = parseIntOr0(longitude_primi);
				// Decimal minutes go through parseDouble, so unlike the whole-number fields they
				// may not be left empty.
				lat_primi_1 = Double.parseDouble(latitude_primi_1.getText().toString());
				lon_primi_1 = Double.parseDouble(longitude_primi_1.getText().toString());
			} catch(NumberFormatException nfe) {
				invalidInput();
				return false;
			}

			if ((lon_gradi < -180 || lon_gradi > 180) || (lat_gradi < -90 || lat_gradi > 90))
			{
				invalidInput();
				return false;
			}
			
			if ((lat_primi_1 < 0 || (lat_primi_1 >= 60)) || (lon_primi_1 < 0 || (lon_primi_1 >= 60)))
			{
				invalidInput();
				return false;
			}

			if (longitude_gradi.getText().toString().startsWith("-")) {
				lon = (lon_gradi - (lon_primi_1 / 60.0));
			} else {
				lon = (lon_gradi + (lon_primi_1 / 60.0));
			}

			if (latitude_gradi.getText().toString().startsWith("-")) {
				lat = (lat_gradi - (lat_primi_1 / 60.0));
			} else {
				lat = (lat_gradi + (lat_primi_1 / 60.0));
			}

			if ((lat < -90.0) || (lat > 90.0) || (lon < -180.0) || (lon > 180.0)) {
				invalidInput();
				return false;
			}
		}
		latitude = lat;
		longitude = lon;
		return true;
	}

	/**
	 * The coordinates are replaced by the boat position only when there is a GPS fix; otherwise a
	 * toast is shown and false returned, leaving them unchanged.
	 */
	public boolean getGpsWP() {
		boolean wpValid = true;

		if (myNavig.instrument.getGpsStatus()== false) {
			Toast toast = Toast.makeText(activity, activity
					.getString(R.string.no_gps_position), Toast.LENGTH_SHORT);
			toast.show();
			wpValid = false;
		} else {
			latitude = myNavig.instrument.getBoatLocation().getLatitude();
			longitude = myNavig.instrument.getBoatLocation().getLongitude();
		}
		return wpValid;
	}

	/**
	 * Refills the fields only when a fix was available.
	 */
	public void gpsWP() {
		boolean valid = getGpsWP();
		initWP(valid);
	}

	/**
	 * Reads the typed value first so the next layout shows the same position; the mode then
	 * advances by one and wraps from 2 to 0. If the input is invalid the fields switch layout
	 * without being refilled.
	 */
	public void formatWP() {
		boolean valid = getWP();
		waypointMode++;
		waypointMode %= 3;
		initWP(valid);
	}

	/**
	 * Inflates the layout through the navigation activity's inflater but builds the dialog on the
	 * caller activity. initWP must run after dialogLayout is set because it looks up every field
	 * there.
	 */
	public void dlg() {

		LayoutInflater inflater = (LayoutInflater) myNavig
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(
				R.layout.insert_wp, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogLayout);	
		alertDialog = builder.create();

		initWP(true);

		Button ok_wp_button, format_wp_button, gps_wp_button;

		ok_wp_button = (Button) dialogLayout.findViewById(R.id.ok_wp_button);
		format_wp_button = (Button) dialogLayout.findViewById(R.id.format_wp_button);
		gps_wp_button = (Button) dialogLayout.findViewById(R.id.gps_wp_button);

		ok_wp_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getWP shows its own toast on bad input, so the dialog simply stays open for
				// another try.
				if(getWP() == true){
					if(wpId<0) {
						//create waypoint
						long wpId = Waypoint.newWaypoint((float)latitude, (float)longitude, startLineType);
						if (listener!=null)
							listener.onWaypointCreated(wpId);
					} else {
						//update waypoint
						ContentValues values = new ContentValues();
						values.put("waypoint_longitude", longitude);
						values.put("waypoint_latitude", latitude);
						// Only the coordinates change; the row's name and start-line value are
						// kept.
						myNavig.dataBase.update("waypoint", values, "_id = " + wpId, null);
						//eventually update start line waypoints
						if(activity instanceof Map_Activity)
							((Map_Activity)activity).redrawMapOverlays();
						if(startLineType != 0){
							myNavig.setStartLine();
							Toast.makeText(myNavig, myNavig.getString(R.string.start_line_defined), Toast.LENGTH_LONG).show();
						}
					}

					alertDialog.cancel();
				}
			}
		});
		format_wp_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				formatWP();
			}
		});
		gps_wp_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gpsWP();
			}
		});
		alertDialog.show();
	}	
}
