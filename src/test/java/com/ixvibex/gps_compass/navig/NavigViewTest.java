/*
 * Drives NavigActivity and its NavigView instrument with simulated orientation sensor readings and
 * GPS fixes, and checks the results in the config table, the view's status and the text the view
 * draws. An orientation sensor is registered before each activity starts so the activity can
 * listen to it. Bearing captures go through the app's own route: menu action, dialog button, then
 * WaypointsActivity built from the started intent, then the capture button. Looper time is
 * advanced to drive the start timer and its spoken minutes.
 */
package com.ixvibex.gps_compass.navig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.waypoints.WaypointsActivity;
import com.ixvibex.gps_compass_basic.R;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigViewTest {
	Context app;
	Sensor orientation;
	NavigActivity nav;

	/**
	 * The sensor has to be added before the activity is built, or the activity has no orientation
	 * sensor to listen to.
	 */
	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(orientation);
	}

	NavigActivity startNav() {
		nav = Robolectric.buildActivity(NavigActivity.class).setup().get();
		return nav;
	}

	/**
	 * For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which the view takes as its
	 * compass reading.
	 */
	void azimuth(float a) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { a, 0, 0 }).build());
	}

	void fix(double lat, double lon, float course, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setBearing(course);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The column name is put straight into the SQL; only the first config row is read.
	 */
	float config(String column) {
		Cursor c = nav.dataBase.rawQuery("select " + column + " from config", null);
		c.moveToFirst();
		float v = c.getFloat(0);
		c.close();
		return v;
	}

	/** Menu new_bearing, then the dialog button (by compass or by GPS reference), then WaypointsActivity action 0. */
	void newBearing(int button) {
		nav.doMenuAction(R.id.new_bearing);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		Intent i = shadowOf(nav).getNextStartedActivity();
		assertEquals(0, i.getIntExtra("action", -1));
		WaypointsActivity w = Robolectric.buildActivity(WaypointsActivity.class, i).setup().get();
		ListView lv = w.getListView();
		// On the second bearing the list also holds the first bearing's waypoint; choosing
		// position 1 adds the new bearing to it, so the two bearings can place it.
		if (lv.getAdapter() != null && lv.getAdapter().getCount() > 1)
			lv.performItemClick(null, 1, 0);	// the single-bearing waypoint
		// Status 1 is capturing a bearing.
		assertEquals(1, nav.instrument.getStatus());
	}

	@Test
	public void twoBearingsPlaceTheWaypoint() {
		startNav();
		// Bearings of 45 and 315 taken 0.1 degrees of longitude apart cross north of the midpoint.
		fix(44.0, 9.0, 0, 2);
		azimuth(45);
		newBearing(R.id.new_bearing_by_compass);
		nav.getBearingClick(null);
		fix(44.0, 9.1, 0, 2);
		azimuth(315);
		newBearing(R.id.new_bearing_by_compass);
		int wp = nav.wayPointId;
		nav.getBearingClick(null);

		Location a = new Location(""), b = new Location(""), x = new Location("");
		a.setLatitude(44.0f); a.setLongitude(9.0f); a.setBearing(45);
		b.setLatitude(44.0f); b.setLongitude(9.1f); b.setBearing(315);
		// The expected point comes from the same intersection routine, fed with float coordinates
		// like those the app stores.
		assertTrue(Calc.pathIntersect(b, a, x));
		Cursor c = nav.dataBase.rawQuery("select waypoint_latitude, waypoint_longitude, waypoint_type from waypoint where _id = " + wp, null);
		assertTrue(c.moveToFirst());
		assertEquals(x.getLatitude(), c.getFloat(0), 1e-5);
		assertEquals(x.getLongitude(), c.getFloat(1), 1e-5);
		// Type 1 marks a placed waypoint, which then becomes the current one and ends the capture
		// with status 6.
		assertEquals(1, c.getInt(2));
		c.close();
		assertEquals(wp, (int)config("config_current_waypoint"));
		assertTrue(nav.instrument.isWaypointDefined());
		assertEquals(6, nav.instrument.getStatus());
	}

	@Test
	public void bearingReferenceNeedsSpeedAndCorrectsGpsBearings() {
		startNav();
		// At speed 0 the GPS course is refused as a reference.
		fix(44.0, 9.0, 100, 0);
		azimuth(90);
		nav.doMenuAction(R.id.bearing_reference);
		assertEquals(3, nav.instrument.getStatus());
		nav.getBearingClick(null);
		assertEquals(getString(R.string.no_gps_bearing_reference_speed_too_low), ShadowToast.getTextOfLatestToast());
		assertEquals(0, config("config_ref_bearing_gps"), 0);
		assertEquals(3, nav.instrument.getStatus());
		// the refused reading leaves the compass following the sensor
		azimuth(91);
		assertEquals(91, nav.instrument.getCompassBearing(), 0);
		azimuth(90);

		// At 3 m/s the reference is taken: compass 90 paired with GPS course 100.
		fix(44.0, 9.0, 100, 3);
		nav.getBearingClick(null);
		assertEquals(90, config("config_ref_bearing_compass"), 0);
		assertEquals(100, config("config_ref_bearing_gps"), 0);

		// by GPS reference: azimuth 355 + (100 - 90) = 5
		azimuth(355);
		newBearing(R.id.new_bearing_by_gps_reference);
		nav.getBearingClick(null);
		Cursor c = nav.dataBase.rawQuery("select bearing_bearing from bearing", null);
		assertTrue(c.moveToLast());
		assertEquals(5, c.getFloat(0), 1e-3);
		c.close();
	}

	@Test
	public void windByCompassAndGraphically() {
		startNav();
		fix(44.0, 9.0, 90, 3);
		azimuth(123);
		nav.doMenuAction(R.id.wind_direction);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wind_compass_bearing).performClick();
		// Status 2 is capturing the wind by compass, and the wind stored is the azimuth at the
		// click.
		assertEquals(2, nav.instrument.getStatus());
		nav.getBearingClick(null);
		assertEquals(123, config("config_wind_dir"), 0);

		// graphically: the rose follows the GPS course 90; a touch right of the centre is 90 more
		nav.doMenuAction(R.id.wind_direction);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wind_graphically).performClick();
		NavigView v = nav.instrument;
		// 50 pixels right of the rose centre is 90 degrees clockwise of the course: 90 + 90 = 180.
		float x = v.xc + 50, y = v.yc;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		nav.getBearingClick(null);
		assertEquals(180, config("config_wind_dir"), 1e-3);
		assertEquals(6, nav.instrument.getStatus());
	}

	@Test
	public void startTimerRefinesAndSpeaksMinutes() {
		startNav();	// config_send_start is 1 from the start
		nav.mTts = new TextToSpeech(nav, nav);
		nav.doMenuAction(R.id.navig_type_start);
		Button timer = (Button)nav.findViewById(R.id.timer_button), timer1 = (Button)nav.findViewById(R.id.timer1_button);
		timer.performClick();
		assertTrue(nav.instrument.isTimerStarted());
		// After 100 s the last announcement is 4 minutes; the 3:20 left at that point means the
		// countdown began at 5:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		ShadowTextToSpeech tts = Shadow.extract(nav.mTts);
		assertEquals("4 " + getString(R.string.minutes), tts.getLastSpokenText());
		timer1.performClick();	// 3:20 left
		// Refining rounds 3:20 down to 3 minutes, so 120 s later 60 s are left and the voice says
		// 1 minute.
		assertEquals(getString(R.string.set) + " 3'", timer1.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals("1 " + getString(R.string.minute), tts.getLastSpokenText());
		timer.performClick();
		// Stopping the timer also hides the refine button.
		assertFalse(nav.instrument.isTimerStarted());
		assertEquals(View.INVISIBLE, timer1.getVisibility());
	}

	@Test
	public void leavingPrefsChangesCompassModeAndSpeedUnit() {
		startNav();
		// Compass 90 against GPS 100 gives a +10 correction, so azimuth 200 reads as 210.
		nav.instrument.setCompassRoute(90, 100);
		fix(44.0, 9.0, 100, 5);
		azimuth(200);
		assertEquals(210, nav.instrument.getBearing(), 1e-3);
		// 5 m/s is 9.72 knots; the k/h unit below gives 5 × 3.6 = 18.0.
		assertTrue(drawnText().contains("9.7 kn"));
		PreferenceManager.getDefaultSharedPreferences(nav).edit()
			.putString("compass_mode", "magnetic").putString("speed_um", "k/h").commit();
		nav.updatePreferences();
		// In magnetic mode the correction is dropped and the raw azimuth is shown.
		assertEquals(200, nav.instrument.getBearing(), 1e-3);
		assertTrue(drawnText().contains("18.0 k/h"));
	}

	@Test
	public void bestRouteFromRecordedSpeeds() {
		startNav();
		nav.instrument.setWayPoint(44.1f, 9.0f);	// due north
		nav.instrument.setStatus(0);
		// Before any fix, the best route screen waits for the GPS; with the wind set but no speeds
		// recorded there is no layline.
		assertTrue(drawnText().contains(getString(R.string.waiting_gps)));
		// Wind 0 with the waypoint due north means going straight upwind, so each course is scored
		// by speed times the cosine of its angle to the north.
		nav.instrument.setWindDir(0);
		assertTrue(drawnText().contains(getString(R.string.no_layline)));
		fix(44.0, 9.0, 45, 4);	// 45 off the wind at 4 m/s: 2.8 towards the waypoint
		fix(44.0, 9.0, 350, 1);	// 10 off at 1 m/s: 0.98
		fix(44.0, 9.0, 90, 6);	// 90 off at 6 m/s: none
		assertTrue(drawnText().contains(getString(R.string.best_route) + " 045"));
	}

	@Test
	public void resetForgetsRecordedSpeeds() {
		startNav();
		nav.instrument.setWindDir(0);
		fix(44.0, 9.0, 45, 4);
		// The fix at course 45 and 4 m/s is recorded at 45 degrees off the wind.
		assertEquals(4, nav.instrument.cardiod.getSpeed(45), 1e-3);
		nav.instrument.cardiod.reset();
		assertEquals(0, nav.instrument.cardiod.getSpeed(45), 0);
	}

	/**
	 * Draws the view on a bitmap and joins every text the shadow canvas recorded, separated by
	 * '|', so tests can check what the screen shows.
	 */
	String drawnText() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		nav.instrument.draw(canvas);
		ShadowCanvas sc = Shadow.extract(canvas);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < sc.getTextHistoryCount(); i++)
			s.append(sc.getDrawnTextEvent(i).text).append('|');
		return s.toString();
	}

	String getString(int id) {
		return app.getString(id);
	}
}
