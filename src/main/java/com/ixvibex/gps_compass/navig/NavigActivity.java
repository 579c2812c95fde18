/*
 * Runs the main navigation screen. It loads the current route, waypoint, wind direction, mode and
 * bearing reference from the config table into a NavigView, then lets the user switch modes and
 * capture readings from the options menu or the side drawer. A capture begins when a menu action
 * stores the compass mode in saveCompassMode, shows btn and moves the view to a capture status.
 * getBearingClick then stores the reading and returns to STATUS_OPERATIVE, and cancel_get_bearing
 * returns without storing. Bearings taken on one waypoint are paired and intersected to fix its
 * position, and start-line marks are kept in the waypoint table. As a NavListener registered from
 * onResume to onPause it passes GPS fixes and true wind direction to the view, and regatta builds
 * also set up text-to-speech.
 */
package com.ixvibex.gps_compass.navig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvibex.gps_compass.Prefs;
import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.instruments.InstrumentsActivity;
import com.ixvibex.gps_compass.map.Map_Activity;
import com.ixvibex.gps_compass.trip.TripsActivity;
import com.ixvibex.gps_compass.utils.Man;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass.waypoints.WaypointsActivity;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

public class NavigActivity extends Activity implements TextToSpeech.OnInitListener, NavListener {

	/**
	 * Id of the current route, read from config_current_route in onCreate; it is static, so it
	 * outlives any single instance of this activity.
	 */
	public static int routeId = 0;
	// Android data structures
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * Set in onCreate to the instance created last and never cleared in this class; getInstance
	 * hands it out.
	 */
	public static NavigActivity instance = null;
	public static NavigActivity getInstance() { return instance; }

	/**
	 * This holds the compass mode in force before a capture state began; getBearingClick and
	 * cancel_get_bearing restore it after statuses 1 and 2.
	 */
	int saveCompassMode;

	/**
	 * This is the mode restored when a capture state (1, 2 or 3) ends. The menu sets 0 for best
	 * route, 6 for directions and 4 for start. onCreate takes the saved config_mode.
	 */
	int STATUS_OPERATIVE = DBConstants.STATUS_BASIC_ANGLES;

	/**
	 * Screen-off timeout read from system settings in onResume and written back in onPause and
	 * onDestroy; it is 0 until the first onResume.
	 */
	int defTimeOut = 0;

	public static int mapType = 0;
	public static int mapMode = 1;

	/**
	 * Writable handle from DBData, opened in onCreate; every query and update in this class runs
	 * on it.
	 */
	public SQLiteDatabase dataBase = null;

	Button btn = null;

	/**
	 * Start timer and its refine button. changeStatus keeps both hidden outside STATUS_START, and
	 * timerClick shows the second one only while the timer runs.
	 */
	Button timer_btn = null;
	Button timer1_btn = null;

	public NavigView instrument = null;

	/**
	 * Waypoint read from config_current_waypoint. When it equals DBConstants.NEW_WAYPOINT,
	 * getBearingClick creates a fresh waypoint row for the next sighting.
	 */
	public int wayPointId = 0;

	/**
	 * Created only in the NAV_COMPASS_BASE build, so every visibility toggle checks it for null
	 * first.
	 */
	AdView ad = null;

	/**
	 * The timer button appears only in STATUS_START, and any other status hides both timer
	 * buttons; the refine button is left for timerClick to show. This method dereferences
	 * timer_btn and instrument, so onCreate calls it only after finding those views.
	 */
	void changeStatus(int status)
	{
		if (status == DBConstants.STATUS_START) {
			timer_btn.setVisibility(Button.VISIBLE);
		} else {
			timer_btn.setVisibility(Button.INVISIBLE);
			timer1_btn.setVisibility(Button.INVISIBLE);
		}
		instrument.setStatus(status);
	}

	/**
	 * Reads the waypoints marked 1 and 2 into l1 and l2; if a mark is held by several rows, the
	 * last row read wins. count totals the rows of both queries, and the view receives the line
	 * only once that total reaches two.
	 */
	public void setStartLine() {
		Cursor cursor;
		Location l1 = null, l2 = null;

		cursor = dataBase.query("waypoint", new String [] { "waypoint_latitude", "waypoint_longitude" }, "waypoint_start_line = 1", null, null, null, null);
		l1 = new Location("");
		l2 = new Location("");
		int count = 0;
		if (cursor.moveToFirst()) {
			do {
				l1.setLatitude(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")));
				l1.setLongitude(cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")));
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		cursor = dataBase.query("waypoint", new String [] { "waypoint_latitude", "waypoint_longitude" }, "waypoint_start_line = 2", null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				l2.setLatitude(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")));
				l2.setLongitude(cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")));
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		if (count >= 2)
			instrument.setStartLine(l1, l2);
	}

	/**
	 * Counts matching rows without using their coordinates. WAYPOINT_START_LINE_ANY matches mark 1
	 * or 2, and any other type goes into the where clause as given. With one left and one right
	 * mark, ANY gives 2.
	 */
	public int countStartLineWP(int type) {
		Cursor cursor;
		String wh;

		if (type == DBConstants.WAYPOINT_START_LINE_ANY)
			wh = "waypoint_start_line = 1 OR waypoint_start_line = 2";
		else
			wh = "waypoint_start_line = " + type;

		cursor = dataBase.query("waypoint", new String [] { "waypoint_latitude", "waypoint_longitude" }, wh, null, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			do {
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return count;
	}

	/**
	 * Returns each waypoint marked 1 or 2 as a Location, or null when fewer than two exist. The
	 * query has no ORDER BY, so the list does not tell which point holds which mark.
	 */
	public ArrayList<Location> getStartLineWP() {
		Cursor cursor;
		Location l;
		String wh = "waypoint_start_line = 1 OR waypoint_start_line = 2";

		cursor = dataBase.query("waypoint", new String [] { "waypoint_latitude", "waypoint_longitude" }, wh, null, null, null, null);

		if (cursor.getCount() >= 2) {
			ArrayList<Location> startLinePoints = new ArrayList<Location>();
			if (cursor.moveToFirst()) {
				do {
					l = new Location("");
					l.setLatitude(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")));
					l.setLongitude(cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")));
					startLinePoints.add(l);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return startLinePoints;
		}
		cursor.close();
		return null;
	}

	/**
	 * Clears the given mark from all waypoints that hold it; calling this before setStartLineWP
	 * leaves at most one holder of that mark.
	 */
	public void resetStartLineWP(int type) {
		ContentValues cv = new ContentValues();
		cv.put("waypoint_start_line", 0);
		dataBase.update("waypoint", cv, "waypoint_start_line = " + type, null);
	}

	/**
	 * Writes the mark on one waypoint by _id and does not clear earlier holders of the same mark.
	 */
	public void setStartLineWP(int id, int type) {
		ContentValues cv = new ContentValues();
		cv.put("waypoint_start_line", type);
		dataBase.update("waypoint", cv, "_id = " + id, null);
	}

	/**
	 * Inserts a placeholder waypoint at 0,0 with type WAYPOINT_TYPE_BEARING_EMPTY, reads its rowid
	 * back, then renames the row after that id. For example, row 17 becomes waypoint_17.
	 */
	int newWayPoint() {
		ContentValues cv = new ContentValues();
		int wp_id;
		Cursor cursor;

		cv.put("waypoint_name", "xx");
		cv.put("waypoint_latitude", 0);
		cv.put("waypoint_longitude", 0);
		cv.put("waypoint_type", DBConstants.WAYPOINT_TYPE_BEARING_EMPTY);
		cv.put("waypoint_start_line", 0);
		dataBase.insertOrThrow("waypoint", null, cv);

		// last_insert_rowid is per connection, so it must run on dataBase right after the insert.
		cursor = dataBase.rawQuery("select last_insert_rowid();", null);
		cursor.moveToFirst();
		wp_id = cursor.getInt(0);
		cursor.close();

		cv.clear();
		cv.put("waypoint_name", "waypoint_" + wp_id);
		dataBase.update("waypoint", cv, "_id = " + wp_id, null);

		return wp_id;
	}

	/**
	 * Saves the boat's position and the view's bearing as a sighting on waypoint wp, then pairs it
	 * with one earlier sighting of the same waypoint. When Calc.pathIntersect finds a crossing,
	 * that point becomes the waypoint's position, the waypoint becomes current in config, and
	 * setWayPoint starts navigation. A waypoint's first sighting is only stored.
	 */
	void newBearing(int wp) {
		Cursor cursor;
		Location bearing, other, newwp;
		int bearing_id;
		float b;

		bearing = instrument.getBoatLocation();
		b = instrument.getBearing();
		ContentValues cv = new ContentValues();
		float lat = (float)bearing.getLatitude();
		float lon = (float)bearing.getLongitude();
		cv.put("bearing_waypoint", wp);
		cv.put("bearing_latitude", lat);
		cv.put("bearing_longitude", lon);
		cv.put("bearing_bearing", b);
		dataBase.insertOrThrow("bearing", null, cv);

		cursor = dataBase.rawQuery("select last_insert_rowid();", null);
		cursor.moveToFirst();
		bearing_id = cursor.getInt(0);
		cursor.close();

		// The new row's id is excluded so the sighting is not paired with itself; only the first
		// other row returned is used.
		cursor = dataBase.query("bearing", new String [] { "bearing_latitude", "bearing_longitude", "bearing_bearing" }, "bearing_waypoint = " + wp + " and _id != " + bearing_id, null, null, null, null);

		if (cursor.moveToFirst()) {

			// Fresh Locations carry each sighting as a position plus the sighted bearing, instead
			// of calling setBearing on the object returned by getBoatLocation.
			bearing = new Location("");
			other = new Location("");
			newwp = new Location("");

			bearing.setLatitude(lat);
			bearing.setLongitude(lon);
			bearing.setBearing(b);
			lat = cursor.getFloat(cursor.getColumnIndex("bearing_latitude"));
			lon = cursor.getFloat(cursor.getColumnIndex("bearing_longitude"));
			b = cursor.getFloat(cursor.getColumnIndex("bearing_bearing"));
			other.setLatitude(lat);
			other.setLongitude(lon);
			other.setBearing(b);

			// With no crossing, the waypoint keeps its old position and the wrong_bearing toast
			// shows; the new sighting row stays stored.
			if (!Calc.pathIntersect(bearing, other, newwp))
				Toast.makeText(this, getString(R.string.wrong_bearing), Toast.LENGTH_LONG).show();
			else {
				cv.clear();
				lat = (float)newwp.getLatitude();
				lon = (float)newwp.getLongitude();
				cv.put("waypoint_latitude", lat);
				cv.put("waypoint_longitude", lon);
				cv.put("waypoint_type", DBConstants.WAYPOINT_TYPE_BEARING);
				dataBase.update("waypoint", cv, "_id = " + wp, null);

				cv.clear();
				cv.put("config_current_waypoint", wp);
				dataBase.update("config", cv, null, null);
				setWayPoint(lat, lon, true);
			}
		}
		cursor.close();
	}

	/**
	 * Persists the mode so that onCreate restores it through config_mode.
	 */
	public void saveMode(int status) {
		ContentValues cv = new ContentValues();
		cv.put("config_mode", status);
		dataBase.update("config", cv, null, null);
	}

	/**
	 * Sends the target to NavSource when one exists, and always to the view. In regatta builds, a
	 * call with start_navigate true moves STATUS_BASIC_ANGLES on to STATUS_NAVIGATE and saves it.
	 * onCreate passes false, so the stored mode is kept.
	 */
	public void setWayPoint(float latitude, float longitude, boolean start_navigate) {
		if (NavSource.getInstance() != null) NavSource.getInstance().setWaypoint(latitude, longitude);
		instrument.setWayPoint(latitude, longitude);
		if ((Utils.appl_type == Utils.NAV_REGATTA_BASE || Utils.appl_type == Utils.NAV_REGATTA_PRO) && start_navigate && STATUS_OPERATIVE == DBConstants.STATUS_BASIC_ANGLES) {
			STATUS_OPERATIVE = DBConstants.STATUS_NAVIGATE;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
		}
	}

	public void updatePreferences() {
		instrument.updatePreferences(this);
	}

	/**
	 * Deletes the waypoints whose type is 2 together with their bearing rows. The bearing rows go
	 * first, so none are left pointing at a removed waypoint.
	 */
	void removeSingleBearings()
	{
		Cursor cursor = dataBase.query("waypoint", 
				new String[] {"_id"}, 
				"waypoint_type = 2",
				null, 
				null, 
				null, 
				null);

		if (cursor.moveToFirst()) {
			do {
				dataBase.delete("bearing",
						"bearing_waypoint="+cursor.getInt(cursor
								.getColumnIndex("_id")), null);
				dataBase.delete("waypoint", "_id="+cursor.getInt(cursor
						.getColumnIndex("_id")), null);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * The limit applies only when Utils.appl_type is 0; other types pass. It takes the highest _id
	 * among waypoints whose type is not 2 (the last row when ordered by _id) and passes below 30.
	 * A highest id of 29 passes, 30 fails, and an empty table gives 0 and passes.
	 */
	public boolean checkLicLimits()
	{
		boolean res = true;
		int max_wp = 0;
		Cursor cursor;
		switch(Utils.appl_type) {
		case 0:
			cursor = dataBase.query("waypoint",
						new String [] { "_id" },
						"waypoint_type != 2",
						null, 
						null, 
						null, 
						"_id");
			int current_wp = 0;
			if (cursor.moveToLast())
				current_wp = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
			max_wp = 30;
			res = (current_wp < max_wp);
			break;
		}
		return res;
	}

	/**
	 * Uses the same filter as checkLicLimits but counts rows and allows fewer than 5: four stored
	 * waypoints pass, five fail.
	 */
	public boolean checkLicLimits2()
	{
		boolean res = true;
		int max_wp = 0;
		Cursor cursor;
		switch(Utils.appl_type) {
		case 0:
			cursor = dataBase.query("waypoint",
						new String [] { "_id" },
						"waypoint_type != 2",
						null, 
						null, 
						null, 
						"_id");
			int current_wp = cursor.getCount();
			cursor.close();
			max_wp = 5;
			res = (current_wp < max_wp);
			break;
		}
		return res;
	}

	/**
	 * Both licence checks, each refusal with its toast, for the menu's new bearing and the
	 * compass tap.
	 */
	boolean checkLimits() {
		// The first refusal returns at once, so only one toast shows even when both limits are
		// reached.
		if (!checkLicLimits()) {
			Toast toast = Toast.makeText(this, getString(R.string.max_waypoint_reached_1)+" ("+30+") "+getString(R.string.max_waypoint_reached_2), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		if (!checkLicLimits2()) {
			Toast toast = Toast.makeText(this, getString(R.string.max_stored_waypoint_reached_1)+" ("+5+") "+getString(R.string.max_stored_waypoint_reached_2), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		return true;
	}

	/**
	 * Puts back the timeout saved in onResume, releases the view, and shuts text-to-speech down if
	 * it was created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		instrument.cleanup();
		if (mTts != null)
			mTts.shutdown();
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
	}

	/**
	 * Stops the location and wind callbacks and restores the user's timeout while the screen is
	 * not shown.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (NavSource.getInstance() != null) NavSource.getInstance().removeListener(this);

		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
	}

	/**
	 * Registers for callbacks only while visible. It then saves the current timeout, using 1800000
	 * ms if the setting is absent, before forcing 30 minutes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (NavSource.getInstance() != null) NavSource.getInstance().addListener(this);

		// set manually screen time out
		defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
	}

	/**
	 * Order matters here. The views, instrument and timer buttons are found before setWayPoint and
	 * changeStatus use them, and the config row is read into routeId, wayPointId and
	 * STATUS_OPERATIVE before the view is configured.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.initConfig(this);
		setTitle(getString(Utils.getTitleId()));
        instance = this;

		setContentView(R.layout.navig);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
 		// The drawer opens on every create.
 		mDrawerLayout.openDrawer(Gravity.LEFT);

        // Set the adapter for the list view, excluding best route in the compass version
		Drawer.DrawerAdapter drawerAdapter = Drawer.getInstance().getAdapter(this,Utils.isCompass()?new int[]{Drawer.DRAWER_NAVIG}:null);
		if (Utils.isRegatta() && !Utils.alfaTest) {
			// exclude Instruments function
			drawerAdapter.excludeAlso(new int[]{Drawer.DRAWER_INSTRUMENTS});
		}

        mDrawerList.setAdapter(drawerAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener(drawerAdapter));

        // Keep the drawer in front while it slides
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				mDrawerLayout.bringChildToFront(drawerView);
				mDrawerLayout.requestLayout();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		// Both config reads use the first row only.
		dataBase = DBData.getInstance().getWritableDatabase();

		Cursor cursor = dataBase.query(
			"config",
			new String [] {"config_current_route", "config_current_waypoint"},
			null,
			null,
			null,
			null,
			null);

		cursor.moveToFirst();
		routeId = cursor.getInt(cursor.getColumnIndex("config_current_route"));
		wayPointId = cursor.getInt(cursor.getColumnIndex("config_current_waypoint"));

		cursor.close();

		btn = (Button)findViewById(R.id.navig_button);

		timer_btn = (Button)findViewById(R.id.timer_button);
		timer1_btn = (Button)findViewById(R.id.timer1_button);

		instrument = (NavigView)findViewById(R.id.navig);
		btn.setVisibility(Button.INVISIBLE);

		timer_btn.setVisibility(Button.INVISIBLE);
		timer1_btn.setVisibility(Button.INVISIBLE);

		// With no current waypoint, the view gets -1, -1. A stored id whose row is missing leaves
		// the waypoint unset.
		if (wayPointId == DBConstants.NEW_WAYPOINT)
			setWayPoint(-1, -1, false);
		else {
			cursor = dataBase.query("waypoint", new String [] { "waypoint_latitude", "waypoint_longitude" }, "_id = " + wayPointId, null, null, null, null);
			if(cursor.moveToFirst())
				setWayPoint(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")), cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")), false);
			cursor.close();
		}

		cursor = dataBase.query("config", new String [] {"config_wind_dir", "config_mode", "config_ref_bearing_compass", "config_ref_bearing_gps", "config_ask_show_manual", "config_send_start" }, null, null, null, null, null);

		cursor.moveToFirst();

		// Pushes the saved wind direction through NavSource with manual set to true, the same call
		// the manual wind dialogs make.
		NavSource.getInstance().trueWindDirection(cursor.getFloat(cursor.getColumnIndex("config_wind_dir")), true);

		STATUS_OPERATIVE = cursor.getInt(cursor.getColumnIndex("config_mode"));
		changeStatus(STATUS_OPERATIVE);

		instrument.setCompassRoute(cursor.getFloat(cursor.getColumnIndex("config_ref_bearing_compass")), cursor.getFloat(cursor.getColumnIndex("config_ref_bearing_gps")));

		// Needs instrument, so it must come after the findViewById calls.
		setStartLine();

		// Both flags are read before the cursor closes; a config_send_start of 1 turns on the
		// view's send info.
		int askManual = cursor.getInt(cursor.getColumnIndex("config_ask_show_manual"));
		int sendStart = cursor.getInt(cursor.getColumnIndex("config_send_start"));
		if (sendStart == 1)
			instrument.setSendInfo(true);

		cursor.close();

		// The NAV_COMPASS build deletes manual rows of version 2.
		if (Utils.appl_type == Utils.NAV_COMPASS)
			dataBase.delete("manual", "manual_version=2", null);

		// Shown on every create while config_ask_show_manual is 1. Yes opens Man, dont_ask writes
		// 0 so later creates skip the dialog, and no does nothing.
		if (askManual == 1) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.manual));
			alertDialog.setMessage(getString(R.string.see_manual));

			final NavigActivity activity = this;

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, Man.class);
					startActivity(intent);
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dont_ask), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ContentValues cv = new ContentValues();
					instrument.getBearing();
					cv.put("config_ask_show_manual", 0);
					dataBase.update("config", cv, null, null);
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.show();
		}

		// Ads load only in NAV_COMPASS_BASE; in every other build ad stays null.
		if (Utils.appl_type == Utils.NAV_COMPASS_BASE) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			ad = (AdView)findViewById(R.id.adView);
			ad.loadAd(new AdRequest());
		}

		// Regatta builds check for voice data first; onActivityResult then creates mTts or sends
		// the user to install the data.
		if (Utils.appl_type == Utils.NAV_REGATTA_BASE || Utils.appl_type == Utils.NAV_REGATTA_PRO) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.navig_menu, menu);
		return true;
	}

	/**
	 * Visibility is set in layers: the capture-status branch first, then the route and GPS checks,
	 * then the build type, each later rule overriding earlier ones. For example, in a regatta
	 * build in STATUS_START, directions and best route show while start, new bearing and bearing
	 * reference are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem m = menu.findItem(R.id.preferences);
		m.setVisible(false);

		int status = instrument.getStatus();
		if (status == DBConstants.STATUS_GET_BOA_DIR || status == DBConstants.STATUS_GET_WIND_DIR || status == DBConstants.STATUS_GET_BEARING_REFERENCE) {
			menu.findItem(R.id.cancel_get_bearing).setVisible(true);
			menu.findItem(R.id.new_bearing).setVisible(false);
			menu.findItem(R.id.bearing_reference).setVisible(false);
			menu.findItem(R.id.wind_direction).setVisible(false);
			menu.findItem(R.id.waypoints).setVisible(false);
			menu.findItem(R.id.map).setVisible(false);
			menu.findItem(R.id.preferences).setVisible(false);
		} else {
			menu.findItem(R.id.cancel_get_bearing).setVisible(false);
			menu.findItem(R.id.new_bearing).setVisible(true);
			menu.findItem(R.id.bearing_reference).setVisible(true);
			menu.findItem(R.id.wind_direction).setVisible(true);
			menu.findItem(R.id.waypoints).setVisible(true);
			menu.findItem(R.id.map).setVisible(true);
			menu.findItem(R.id.preferences).setVisible(true);
		}
		// Bearing reference needs a known route and new bearing needs GPS, whatever the status.
		if (!instrument.routeKnown())
			menu.findItem(R.id.bearing_reference).setVisible(false);
		if (!instrument.getGpsStatus())
			menu.findItem(R.id.new_bearing).setVisible(false);
		if (Utils.appl_type == Utils.NAV_COMPASS_BASE || Utils.appl_type == Utils.NAV_COMPASS) {
			menu.findItem(R.id.navig_type_directions).setVisible(false);
			menu.findItem(R.id.navig_type_best_route).setVisible(false);
			menu.findItem(R.id.navig_type_start).setVisible(false);
			menu.findItem(R.id.wind_direction).setVisible(false);
		} else {
			if (instrument.getStatus() == DBConstants.STATUS_NAVIGATE) {
				menu.findItem(R.id.navig_type_directions).setVisible(true);
				menu.findItem(R.id.navig_type_best_route).setVisible(false);
				menu.findItem(R.id.navig_type_start).setVisible(true);
			} else if (instrument.getStatus() == DBConstants.STATUS_BASIC_ANGLES) {
				menu.findItem(R.id.navig_type_directions).setVisible(false);
				menu.findItem(R.id.navig_type_best_route).setVisible(true);
				menu.findItem(R.id.navig_type_start).setVisible(true);
			} else {
				menu.findItem(R.id.navig_type_directions).setVisible(true);
				menu.findItem(R.id.navig_type_best_route).setVisible(true);
				menu.findItem(R.id.navig_type_start).setVisible(false);
				menu.findItem(R.id.new_bearing).setVisible(false);
				menu.findItem(R.id.bearing_reference).setVisible(false);
			}
		}

		return true;
	}

	/**
	 * Inflated layout of the wind dialog. The wind_direction action sets it, and both manual wind
	 * handlers read their input from it.
	 */
	View dialogLayout;

	/**
	 * The entered angle is relative to the boat's course: a bearing of 350 plus an angle of 30
	 * gives 380, which passes through Calc.putInRange before being stored and sent as the wind
	 * direction.
	 * Unparsable input returns with the dialog still open.
	 */
	public void windToRouteManual(View view) {
		EditText e = (EditText)dialogLayout.findViewById(R.id.wind_to_route_angle);
		float a;
		try {
			a = Float.parseFloat(e.getText().toString());
		} catch (NumberFormatException nfe) {
			return;
		}
		float b = instrument.getBoatLocation().getBearing();
		a = Calc.putInRange(b + a);
		ContentValues cv = new ContentValues();
		cv.put("config_wind_dir", a);
		dataBase.update("config", cv, null, null);
		NavSource.getInstance().trueWindDirection(a, true);
		// Regatta builds that have a waypoint move from basic angles to navigation once the wind
		// is known, as setWayPoint does when a waypoint arrives.
		if ((Utils.appl_type == Utils.NAV_REGATTA_BASE || Utils.appl_type == Utils.NAV_REGATTA_PRO) && instrument.isWaypointDefined() && STATUS_OPERATIVE == DBConstants.STATUS_BASIC_ANGLES) {
			STATUS_OPERATIVE = DBConstants.STATUS_NAVIGATE;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
		}
		// The dialog closes only after a valid value has been stored.
		alertDialog.cancel();
	}

	/**
	 * Takes the angle as a direction from north, so unlike windToRouteManual no boat bearing is
	 * added; for example, 370 goes through Calc.putInRange on its own.
	 */
	public void windToGroundManual(View view) {
		EditText e = (EditText)dialogLayout.findViewById(R.id.wind_to_ground_angle);
		float a;
		try {
			a = Float.parseFloat(e.getText().toString());
		} catch (NumberFormatException nfe) {
			return;
		}
		a = Calc.putInRange(a);
		ContentValues cv = new ContentValues();
		cv.put("config_wind_dir", a);
		dataBase.update("config", cv, null, null);
		NavSource.getInstance().trueWindDirection(a, true);
		if ((Utils.appl_type == Utils.NAV_REGATTA_BASE || Utils.appl_type == Utils.NAV_REGATTA_PRO) && instrument.isWaypointDefined() && STATUS_OPERATIVE == DBConstants.STATUS_BASIC_ANGLES) {
			STATUS_OPERATIVE = DBConstants.STATUS_NAVIGATE;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
		}
		alertDialog.cancel();
	}

	/**
	 * Starts a wind capture in magnetic mode, so getBearingClick reads getCompassBearing. The
	 * previous mode is saved first so it can be restored.
	 */
	public void windDirCompass(View view) {
		saveCompassMode = instrument.getCompassMode();
		btn.setText(R.string.get_bearing);
		btn.setVisibility(Button.VISIBLE);
		if (ad != null)
			ad.setVisibility(View.INVISIBLE);
		changeStatus(DBConstants.STATUS_GET_WIND_DIR);
		instrument.setCompassMode(DBConstants.COMPASS_MODE_MAGNETIC);
		alertDialog.cancel();
	}

	/**
	 * Same as windDirCompass but in GPS mode, where getBearingClick reads getRefAngleToNorth.
	 */
	public void windDirGraphically(View view) {
		saveCompassMode = instrument.getCompassMode();
		btn.setText(R.string.get_bearing);
		btn.setVisibility(Button.VISIBLE);
		if (ad != null)
			ad.setVisibility(View.INVISIBLE);
		changeStatus(DBConstants.STATUS_GET_WIND_DIR);
		instrument.setCompassMode(DBConstants.COMPASS_MODE_GPS);
		alertDialog.cancel();
	}

	/**
	 * Starts a bearing capture in magnetic mode and opens WaypointsActivity with
	 * ACTION_GET_BEARING over this screen. The status stays STATUS_GET_BOA_DIR, so the capture
	 * button still works when the user returns.
	 */
	public void newBearingByCompass(View view) {
		saveCompassMode = instrument.getCompassMode();
		instrument.setCompassMode(DBConstants.COMPASS_MODE_MAGNETIC);
		btn.setText(R.string.get_bearing);
		changeStatus(DBConstants.STATUS_GET_BOA_DIR);
		btn.setVisibility(Button.VISIBLE);
		if (ad != null)
			ad.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(NavigActivity.this, WaypointsActivity.class);
		intent.putExtra("action", DBConstants.ACTION_GET_BEARING);
		startActivity(intent);
		alertDialog.cancel();
	}

	/**
	 * Differs from newBearingByCompass only in using GPS compass mode.
	 */
	public void newBearingByGPSReference(View view) {
		saveCompassMode = instrument.getCompassMode();
		instrument.setCompassMode(DBConstants.COMPASS_MODE_GPS);
		btn.setText(R.string.get_bearing);
		changeStatus(DBConstants.STATUS_GET_BOA_DIR);
		btn.setVisibility(Button.VISIBLE);
		if (ad != null)
			ad.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(NavigActivity.this, WaypointsActivity.class);
		intent.putExtra("action", DBConstants.ACTION_GET_BEARING);
		startActivity(intent);
		alertDialog.cancel();
	}

	/**
	 * The dialog shown last by the new_bearing or wind_direction action; the dialog handlers
	 * cancel it.
	 */
	AlertDialog alertDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        doMenuAction(item.getItemId());
        return false;
    }

    /**
     * Shared by the options menu and the drawer. Mode items set STATUS_OPERATIVE, persist it and
     * apply it. Capture items show btn, hide the ad and switch status without touching
     * STATUS_OPERATIVE, so getBearingClick and cancel_get_bearing can return to it.
     */
    public void doMenuAction(int id) {
		Intent intent;

		switch(id) {
		case R.id.trips:
			intent = new Intent(this, TripsActivity.class);
			startActivity(intent);
			return;
		case R.id.waypoints:
			intent = new Intent(this, WaypointsActivity.class);
			intent.putExtra("action", DBConstants.ACTION_LIST_WAYPOINT);
			startActivity(intent);
			return;
		case R.id.navig_type_directions:
			STATUS_OPERATIVE = DBConstants.STATUS_BASIC_ANGLES;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
			return;
		case R.id.navig_type_best_route:
			STATUS_OPERATIVE = DBConstants.STATUS_NAVIGATE;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
			return;
		case R.id.navig_type_start:
			STATUS_OPERATIVE = DBConstants.STATUS_START;
			saveMode(STATUS_OPERATIVE);
			changeStatus(STATUS_OPERATIVE);
			return;
		case R.id.map:
			intent = new Intent(this, Map_Activity.class);
			startActivity(intent);
			return;
		case R.id.new_bearing:
			// Limits are checked before the dialog opens, so no sighting can start once a limit is
			// reached.
			if (!checkLimits())
				return;

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			// This local variable shadows the field, so dialogLayout keeps the wind layout; the
			// bearing handlers read no layout.
			View dialogLayout = inflater.inflate(R.layout.new_bearing, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogLayout);
			alertDialog = builder.create();
			alertDialog.show();
			return;
		case R.id.wind_direction:
			this.dialogLayout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.insert_wind, null);

			LinearLayout l2 = (LinearLayout)this.dialogLayout.findViewById(R.id.wind_to_route_layout);
			Button b = (Button)this.dialogLayout.findViewById(R.id.wind_graphically);

			// Without a known route, the relative-angle entry and the graphical button are
			// removed, leaving the rest of the dialog.
			if (instrument.routeKnown()) {
				l2.setVisibility(LinearLayout.VISIBLE);
				b.setVisibility(Button.VISIBLE);
			} else {
				l2.setVisibility(LinearLayout.GONE);
				b.setVisibility(Button.GONE);
			}

			builder = new AlertDialog.Builder(this);
			builder.setView(this.dialogLayout);
			alertDialog = builder.create();

			alertDialog.show();
			return;
		case R.id.bearing_reference:
			btn.setText(R.string.get_bearing_ref);
			btn.setVisibility(Button.VISIBLE);
			if (ad != null)
				ad.setVisibility(View.INVISIBLE);
			changeStatus(DBConstants.STATUS_GET_BEARING_REFERENCE);
			return;
		case R.id.cancel_get_bearing:
			// the bearing reference (3) kept no compass mode
			if (instrument.getStatus() != DBConstants.STATUS_GET_BEARING_REFERENCE)
				instrument.setCompassMode(saveCompassMode);
			btn.setVisibility(Button.INVISIBLE);
			if (ad != null)
				ad.setVisibility(View.VISIBLE);
			changeStatus(STATUS_OPERATIVE);
			return;
		case R.id.preferences:
			intent = new Intent(this, Prefs.class);
			startActivity(intent);
			return;
		case R.id.remove_single_bearings:
			removeSingleBearings();
			return;
		case R.id.exit:
			finish();
			return;
		case R.id.manual:
			intent = new Intent(this, Man.class);
			startActivity(intent);
			return;
		}
	}

	/**
	 * Stores the compass and GPS routes captured together; onCreate reads them back into
	 * setCompassRoute.
	 */
	void saveBearingReference(float compass, float gps)
	{
		ContentValues cv = new ContentValues();
		instrument.getBearing();
		cv.put("config_ref_bearing_compass", compass);
		cv.put("config_ref_bearing_gps", gps);
		dataBase.update("config", cv, null, null);
	}

	/**
	 * Toggles the start timer. Starting from 0 relabels the button to timer_reset and shows the
	 * refine button; stopping reverses both.
	 */
	public void timerClick(View view)
	{
		if (instrument.isTimerStarted()) {
			timer_btn.setText(R.string.timer_start);
			timer1_btn.setVisibility(Button.INVISIBLE);
			instrument.stopTimer();
		} else {
			timer_btn.setText(R.string.timer_reset);
			timer1_btn.setVisibility(Button.VISIBLE);
			instrument.startTimer(0);
		}
	}
	/**
	 * Taps do nothing unless the timer is running.
	 */
	public void timer1Click(View view)
	{
		if (instrument.isTimerStarted()) {
			instrument.refineTimer();
		}
	}
	/**
	 * Freezes the compass for the whole handling, then acts on the current capture status: a
	 * bearing sighting, the wind direction or the bearing reference. Each path unfreezes before it
	 * returns. In any other status a tap only freezes and unfreezes.
	 */
	public void getBearingClick(View view)
	{
		instrument.compassFreeze();

		if (instrument.getStatus() == DBConstants.STATUS_GET_BOA_DIR) {
			int wp;
			// With no current waypoint, a new placeholder row receives the sighting.
			if (wayPointId == DBConstants.NEW_WAYPOINT)
				wp = newWayPoint();
			else
				wp = wayPointId;
			newBearing(wp);
			btn.setVisibility(Button.INVISIBLE);
			if (ad != null)
				ad.setVisibility(View.VISIBLE);
			// Restores the compass mode saved when the capture began.
			instrument.setCompassMode(saveCompassMode);
			changeStatus(STATUS_OPERATIVE);
		} else {
			if (instrument.getStatus() == DBConstants.STATUS_GET_WIND_DIR) {
				ContentValues cv = new ContentValues();
				float b;
				if (instrument.getCompassMode() == DBConstants.COMPASS_MODE_MAGNETIC)
					b = instrument.getCompassBearing();
				else
					b = instrument.getRefAngleToNorth();
				cv.put("config_wind_dir", b);
				dataBase.update("config", cv, null, null);
				NavSource.getInstance().trueWindDirection(b, true);
				btn.setVisibility(Button.INVISIBLE);
				if (ad != null)
					ad.setVisibility(View.VISIBLE);
				instrument.setCompassMode(saveCompassMode);
				// The promoted mode is saved here, and the changeStatus call below applies
				// STATUS_OPERATIVE in every case.
				if ((Utils.appl_type == Utils.NAV_REGATTA_BASE || Utils.appl_type == Utils.NAV_REGATTA_PRO) && instrument.isWaypointDefined() && STATUS_OPERATIVE == DBConstants.STATUS_BASIC_ANGLES) {
					STATUS_OPERATIVE = DBConstants.STATUS_NAVIGATE;
					saveMode(STATUS_OPERATIVE);
				}
				changeStatus(STATUS_OPERATIVE);
			} else {
				if (instrument.getStatus() == DBConstants.STATUS_GET_BEARING_REFERENCE) {
					// A fix with speed 0 is refused with the speed-too-low toast and the capture
					// stays active. This return must unfreeze the compass itself, because it skips
					// the unfreeze at the end.
					if (instrument.getBoatLocation().getSpeed() == 0.f) {
						Toast toast = Toast.makeText(this, getString(R.string.no_gps_bearing_reference_speed_too_low), Toast.LENGTH_SHORT);
						toast.show();
						instrument.compassUnfreeze();
						return;
					}
					// The call without arguments takes the current compass and GPS routes, which
					// are then read back and stored. No compass mode was saved for this capture,
					// so none is restored.
					instrument.setCompassRoute();
					saveBearingReference(instrument.getCompassRoute(), instrument.getGpsRoute());
					btn.setVisibility(Button.INVISIBLE);
					if (ad != null)
						ad.setVisibility(View.VISIBLE);
					changeStatus(STATUS_OPERATIVE);
				}
			}
		}

		instrument.compassUnfreeze();
	}

	/**
	 * Request code that links the voice-data check started in onCreate to onActivityResult.
	 */
	static final int MY_DATA_CHECK_CODE = 0;
	public TextToSpeech mTts;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				mTts = new TextToSpeech(this, this);
			}
			else {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	/**
	 * Uses the language of the default locale, without its country, when the engine reports
	 * exactly LANG_AVAILABLE; otherwise it uses US English. The null check covers a callback that
	 * arrives before mTts is set.
	 */
	@Override
	public void onInit(int status) {
		if (mTts != null) {
			Locale l = new Locale(Locale.getDefault().getLanguage());
			if (mTts.isLanguageAvailable(l) == TextToSpeech.LANG_AVAILABLE)
				mTts.setLanguage(l);
			else
				mTts.setLanguage(Locale.US);
		}
	}

	/**
	 * Labels the refine button with the set text, a space, the minutes and an apostrophe; for
	 * example, 5 gives the set text followed by 5'.
	 */
	void refineTimer(int min) {
		timer1_btn.setText(getString(R.string.set)+" "+min+"\'");
	}

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Adapter whose positions map to drawer functions.
         */
        private final Drawer.DrawerAdapter da;

        DrawerItemClickListener(Drawer.DrawerAdapter da) {
            this.da = da;
        }

        /**
         * Closes the drawer first, then acts on the chosen function. The three mark items create a
         * waypoint with no start-line mark, the left mark or the right mark.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Drawer functions map onto the same menu ids as the options menu. Best route is
            // dropped from the drawer in the compass version.
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        	switch(da.getFunction(position)) {
            case Drawer.DRAWER_INSTRUMENTS:
    			Intent intent = new Intent(NavigActivity.this, InstrumentsActivity.class);
    			startActivity(intent);
    			break;
            case Drawer.DRAWER_MAP:doMenuAction(R.id.map);break;
            case Drawer.DRAWER_TRIPS:doMenuAction(R.id.trips);break;
            case Drawer.DRAWER_BEARING:doMenuAction(R.id.new_bearing);break;
            case Drawer.DRAWER_WAYPOINTS:doMenuAction(R.id.waypoints);break;
            case Drawer.DRAWER_MARK_WAYPOINT:Waypoint.newWaypoint(NavigActivity.this,DBConstants.WAYPOINT_START_LINE_NONE);break;
            case Drawer.DRAWER_MARK_START_LEFT:Waypoint.newWaypoint(NavigActivity.this,DBConstants.WAYPOINT_START_LINE_LEFT);break;
            case Drawer.DRAWER_MARK_START_RIGHT:Waypoint.newWaypoint(NavigActivity.this,DBConstants.WAYPOINT_START_LINE_RIGHT);break;
            case Drawer.DRAWER_WIND:doMenuAction(R.id.wind_direction);break;
            case Drawer.DRAWER_NAVIG:doMenuAction(R.id.navig_type_best_route);break;
            case Drawer.DRAWER_ANGLES:doMenuAction(R.id.navig_type_directions);break;
            case Drawer.DRAWER_START:doMenuAction(R.id.navig_type_start);break;
            case Drawer.DRAWER_MENU:
    			openOptionsMenu();break;
        	}
        }
    }

	/**
	 * Ignored here; only location and trueWindDirection reach the view.
	 */
	@Override
	public void apparentWindAngle(double val) { }

	@Override
	public void apparentWindDirection(double val) { }

	@Override
	public void apparentWindSpeed(double val) { }

	@Override
	public void courseOverGround(double val) { }

	@Override
	public void courseToDestination(double val) { }

	@Override
	public void currentDrift(double val) { }

	@Override
	public void currentSet(double val) { }

	@Override
	public void headingMagnetic(double val) { }

	/**
	 * Fixes without a bearing or a speed are dropped. The rest switch the view's GPS on and become
	 * the boat location, with instrument checked for null first.
	 */
	@Override
	public void location(Location location) {
		if (instrument != null && (location.hasBearing() || location.hasSpeed())) {
			instrument.setGpsOn();
			instrument.setBoatLocation(location);
		}
	}

	@Override
	public void speedOverGround(double val) {  }

	/**
	 * Only the true wind direction, from north, sets the wind shown; a true wind angle is measured
	 * from the bow.
	 */
	@Override
	public void trueWindAngle(double val, boolean manual) { }

	/**
	 * Narrows the value to float for the view, with the same null guard as location.
	 */
	@Override
	public void trueWindDirection(double val, boolean manual) {
		if (instrument != null) {
			instrument.setWindDir((float)val);
		}
	}

	@Override
	public void trueWindSpeed(double val) { }

	@Override
	public void velocityMadeGood(double val) { }

	@Override
	public void velocityMadeGoodToCourse(double val) { }

	@Override
	public void waterSpeed(double val) { }

	@Override
	public void waypoint(Location location) { }

}
