/*
 * Tests the map screen's overlays, long-press dialogs, marker menu, option toggles and location
 * following. Each test opens the map the way the app does: it starts NavigActivity, runs its map
 * action, then builds Map_Activity from the intent that action recorded. Rows written straight
 * into the shared database before the map opens show whether they become overlays. Touches are
 * timed by advancing the main looper, so the helpers press, click and idle in an order that lets
 * posted work run before each assertion. NavigActivity's static map mode and type carry over
 * between tests, so they are put back after each one.
 */
package com.ixvibex.gps_compass.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass_basic.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map as the app opens it: NavigActivity's map action, then Map_Activity from the started intent.
 * LocationOverlay times a long press with System.currentTimeMillis; instrumenting the map package
 * makes that follow Robolectric's clock, so a press is timed by advancing the looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvibex.gps_compass.map")
public class MapActivityTest {

	/**
	 * The mode and type are static, so a test that toggles them would otherwise leave its values
	 * for the next test; 1 and 0 are the values the toggle test treats as location hidden and the
	 * first map type.
	 */
	@After
	public void resetMapState() {
		NavigActivity.mapMode = 1;
		NavigActivity.mapType = 0;
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its menu actions
	 * work at once.
	 */
	private static NavigActivity startNavig() {
		return Robolectric.buildActivity(NavigActivity.class).setup().get();
	}

	/**
	 * Under Robolectric the map action only records the intent it starts, so the map activity is
	 * built from that intent and gets whatever extras the app passes.
	 */
	private static Map_Activity openMap(NavigActivity nav) {
		nav.doMenuAction(R.id.map);
		return Robolectric.buildActivity(Map_Activity.class, shadowOf(nav).getNextStartedActivity()).setup().get();
	}

	/**
	 * Same singleton database the activities read, so rows written here are seen when the map
	 * opens.
	 */
	private static SQLiteDatabase db() {
		return DBData.getInstance().getWritableDatabase();
	}

	/**
	 * Type 2 rows get no marker, and start_line 1 and 2 mark the two ends of the StartLine
	 * overlay; insertOrThrow throws on failure rather than returning -1.
	 */
	private static long insertWaypoint(double lat, double lon, int type, int startLine) {
		ContentValues v = new ContentValues();
		v.put("waypoint_name", "mark");
		v.put("waypoint_latitude", lat);
		v.put("waypoint_longitude", lon);
		v.put("waypoint_type", type);
		v.put("waypoint_start_line", startLine);
		return db().insertOrThrow("waypoint", null, v);
	}

	/**
	 * The up event is sent after the looper has advanced, so the overlay measures the press as
	 * lasting millis; in these tests 50 ms acts as a tap and 300 ms as a long press.
	 */
	private static void press(MapView map, Point p, long millis) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	private static void click(AlertDialog d, int which) {
		// Idling runs whatever the click posted, such as dismissing this dialog or showing the
		// next one.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Names are kept in overlay order, so indexOf on the result is also the overlay's index in
	 * getOverlays().
	 */
	private static List<String> overlayNames() {
		List<String> names = new ArrayList<String>();
		for (Overlay o : Map_Activity.map.getOverlays())
			names.add(o.getClass().getSimpleName());
		return names;
	}

	/**
	 * Seven waypoint rows (four inserted, three for the trip) less the type 2 one give six
	 * markers; three trip waypoints give two legs.
	 */
	@Test
	public void databaseRowsBecomeOverlays() {
		NavigActivity nav = startNavig();
		insertWaypoint(0.01, 0.01, 0, 0);
		insertWaypoint(0.02, 0.02, 2, 0); // a bearing-only waypoint gets no marker
		insertWaypoint(0.01, -0.01, 0, 1);
		insertWaypoint(0.01, 0.0, 0, 2);
		ContentValues b = new ContentValues();
		b.put("bearing_latitude", 0.0);
		b.put("bearing_longitude", 0.0);
		b.put("bearing_bearing", 45.0);
		db().insertOrThrow("bearing", null, b);
		ArrayList<Long> legs = new ArrayList<Long>();
		// The legs run (0, 0), (-0.01, 0.01), (-0.02, 0.02).
		for (int i = 0; i < 3; i++)
			legs.add((long) Waypoint.newWaypoint(-0.01f * i, 0.01f * i));
		Trips.getInstance().add(new Trips.Trip(null, 0, legs));

		// The overlays are built when the map opens, so every row has to be written before this
		// call.
		openMap(nav);
		List<String> names = overlayNames();
		assertEquals(1, Collections.frequency(names, "MapBearing"));
		assertEquals(2, Collections.frequency(names, "TripLeg"));
		for (String permanent : Arrays.asList("StartLine", "LocationOverlay", "RegataMyLocationOverlay", "ScaleBarOverlay"))
			assertEquals(permanent, 1, Collections.frequency(names, permanent));
		StartLine line = (StartLine) Map_Activity.map.getOverlays().get(names.indexOf("StartLine"));
		// Start line end 1 is the row at longitude -0.01, which is -10000 in microdegrees; end 2
		// is the row at latitude 0.01, which is 10000.
		assertEquals(-10000, line.geo_point1.getLongitudeE6());
		assertEquals(10000, line.geo_point2.getLatitudeE6());
		MapItemizedOverlay markers = (MapItemizedOverlay) Map_Activity.map.getOverlays().get(names.indexOf("MapItemizedOverlay"));
		assertEquals(6, markers.size());
		// every overlay draws (bearing ray, legs with labels, markers, scale bar)
		Map_Activity.map.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void longPressOffersWaypointAndTrips() {
		Map_Activity m = openMap(startNavig());
		MapView map = Map_Activity.map;
		// Whatever dialog is showing once the map has opened; a tap must not replace it.
		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		Point p = new Point(100, 120);
		press(map, p, 50); // a short tap offers nothing
		assertSame(manual, ShadowAlertDialog.getLatestAlertDialog());

		press(map, p, 300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(manual, d);
		assertEquals(m.getString(R.string.waypoint), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// With no current trip, the continue-trip button is hidden.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility()); // no trip to continue
		click(d, AlertDialog.BUTTON_POSITIVE);
		// The new row should hold the map coordinate under the pressed pixel; the 1E-5 tolerance
		// absorbs rounding between microdegrees and the stored doubles.
		GeoPoint tapped = map.getProjection().fromPixels(p.x, p.y);
		Cursor c = db().rawQuery("SELECT waypoint_latitude, waypoint_longitude FROM waypoint ORDER BY _id DESC LIMIT 1", null);
		assertTrue(c.moveToFirst());
		assertEquals(tapped.getLatitudeE6() / 1E6, c.getDouble(0), 1E-5);
		assertEquals(tapped.getLongitudeE6() / 1E6, c.getDouble(1), 1E-5);
		c.close();

		press(map, new Point(250, 60), 300); // away from the new marker, which would take the tap
		// After this, no leg is drawn yet, so the new trip holds only the pressed point.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // new trip
		assertFalse(overlayNames().contains("TripLeg"));
		press(map, new Point(200, 300), 300);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // continue trip
		// Continuing adds the second point, which gives two waypoints and one leg.
		assertEquals(2, Trips.getInstance().getCurrentTrip().waypoints.size());
		assertEquals(1, Collections.frequency(overlayNames(), "TripLeg"));
	}

	@Test
	public void markerMenuDeletesCurrentWaypoint() {
		NavigActivity nav = startNavig();
		long id = insertWaypoint(0.001, 0.002, 0, 0);
		ContentValues v = new ContentValues();
		v.put("config_current_waypoint", id);
		// No where clause, so every config row gets this waypoint as the current one.
		db().update("config", v, null, null);
		Map_Activity m = openMap(nav);

		// GeoPoint(1000, 2000) is the waypoint's 0.001, 0.002 in microdegrees, so the tap lands on
		// its marker.
		Point p = Map_Activity.map.getProjection().toPixels(new GeoPoint(1000, 2000), new Point());
		// A short tap on a marker opens its item menu, where index 3 is delete.
		press(Map_Activity.map, p, 50);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.delete), shadowOf(menu).getItems()[3]);
		shadowOf(menu).clickOnItem(3);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // confirm

		Cursor c = db().rawQuery("SELECT count(*) FROM waypoint", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		assertFalse(Waypoint.isCurrentWP(id));
		c = db().rawQuery("SELECT config_current_waypoint FROM config", null);
		c.moveToFirst();
		// Deleting the current waypoint sets the config's current waypoint to -1.
		assertEquals(-1, c.getInt(0));
		c.close();
		assertEquals(0, m.itemizedoverlay.size());
	}

	@Test
	public void optionsToggleMyLocationAndMapType() {
		Map_Activity m = openMap(startNavig());
		LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(m).clickMenuItem(R.id.mode); // show my location: follow the GPS, centre on the first fix
		assertEquals(0, NavigActivity.mapMode);
		shadowOf(lm).simulateLocation(fix(45.5, 9.2));
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = Map_Activity.map;
		// The map's centre is read back from its middle pixel.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(45.5, centre.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(9.2, centre.getLongitudeE6() / 1E6, 1E-4);

		shadowOf(m).clickMenuItem(R.id.mode); // hide: fixes are no longer followed
		assertEquals(1, NavigActivity.mapMode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1 s update interval
		shadowOf(lm).simulateLocation(fix(46.0, 10.0));
		shadowOf(Looper.getMainLooper()).idle();
		// With location hidden, the later fix is never taken up by the overlay.
		assertNull(Map_Activity.myLocationOverlay.getMyLocation());

		shadowOf(m).clickMenuItem(R.id.type);
		assertEquals(1, NavigActivity.mapType);
		Menu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		// After the toggles, the type item shows the map title and the mode item offers to show my
		// location again.
		assertEquals(m.getString(R.string.map), menu.findItem(R.id.type).getTitle());
		assertEquals(m.getString(R.string.show_my_location), menu.findItem(R.id.mode).getTitle());
	}

	@Test
	public void pauseStopsFollowingMyLocationAndResumeStartsAgain() {
		// Set before NavigActivity starts, so the map opens already following my location.
		NavigActivity.mapMode = 0; // follow my location
		NavigActivity nav = startNavig();
		nav.doMenuAction(R.id.map);
		ActivityController<Map_Activity> c = Robolectric.buildActivity(Map_Activity.class, shadowOf(nav).getNextStartedActivity()).setup();
		LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		// While paused, the first fix must not reach the overlay.
		c.pause();
		shadowOf(lm).simulateLocation(fix(45.5, 9.2));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Map_Activity.myLocationOverlay.getMyLocation());

		c.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1 s update interval
		shadowOf(lm).simulateLocation(fix(46.0, 10.0));
		shadowOf(Looper.getMainLooper()).idle();
		// 46.0 degrees is 46000000 in microdegrees.
		assertEquals(46000000, Map_Activity.myLocationOverlay.getMyLocation().getLatitudeE6());
	}

	/**
	 * Both timestamps come from Robolectric's clocks, so they move with the looper time the tests
	 * advance.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
