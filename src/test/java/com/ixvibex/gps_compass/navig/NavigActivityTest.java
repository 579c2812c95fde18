/*
 * Tests NavigActivity's own menu actions and dialogs: cancelling a capture, removing
 * single-bearing waypoints, exit, manual wind entry, navigation modes, speech setup and the
 * preferences for each variant. Every test starts a fresh activity and works on its database,
 * checking both the stored config row and the instrument view's status. Some tests switch the
 * static application variant, and it is reset after each test so the next one starts from the
 * default. GPS fixes are fed through the location manager shadow, and the looper is idled so the
 * listener runs before the assertions.
 */
package com.ixvibex.gps_compass.navig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.ixvibex.gps_compass.Prefs;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's own actions: capture cancel, single bearings, exit, wind entry, modes, speech. */
@RunWith(RobolectricTestRunner.class)
public class NavigActivityTest {

	ActivityController<NavigActivity> controller;
	NavigActivity activity;
	SQLiteDatabase db;

	/**
	 * The test's database is the activity's own, so config reads see what the activity writes.
	 */
	@Before
	public void start() {
		controller = Robolectric.buildActivity(NavigActivity.class).setup();
		activity = controller.get();
		db = activity.dataBase;
	}

	@After
	public void variant() {
		Utils.initConfig(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only the first row of config is read.
	 */
	float config(String column) {
		Cursor c = db.query("config", new String[] { column }, null, null, null, null, null);
		c.moveToFirst();
		float v = c.getFloat(0);
		c.close();
		return v;
	}

	/**
	 * The position is fixed; only course and speed vary. Idling delivers the fix to the activity's
	 * listener before the caller goes on.
	 */
	void fix(float course, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(43.7);
		l.setLongitude(7.27);
		l.setBearing(course);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelRemoveSingleBearingsAndExit() {
		View button = activity.findViewById(R.id.navig_button);
		activity.doMenuAction(R.id.bearing_reference);
		// Status 3 is capturing the bearing reference, with the capture button shown; cancelling
		// gives status 6 and hides it.
		assertEquals(3, activity.instrument.getStatus());
		assertEquals(View.VISIBLE, button.getVisibility());
		activity.doMenuAction(R.id.cancel_get_bearing);
		assertEquals(6, activity.instrument.getStatus());
		assertEquals(View.INVISIBLE, button.getVisibility());

		// a waypoint with one bearing only (type 2) goes, with its bearing; a placed one stays
		int single = activity.newWayPoint();
		ContentValues cv = new ContentValues();
		cv.put("waypoint_name", "placed");
		cv.put("waypoint_type", 1);
		long placed = db.insertOrThrow("waypoint", null, cv);
		// One bearing for each waypoint, so the waypoint type alone decides which one goes.
		for (long wp : new long[] { single, placed }) {
			cv.clear();
			cv.put("bearing_waypoint", wp);
			db.insertOrThrow("bearing", null, cv);
		}
		activity.doMenuAction(R.id.remove_single_bearings);
		// Only the placed waypoint and its bearing are left.
		assertEquals(1, db.query("waypoint", null, null, null, null, null, null).getCount());
		Cursor c = db.query("bearing", new String[] { "bearing_waypoint" }, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(placed, c.getLong(0));
		assertEquals(1, c.getCount());

		activity.doMenuAction(R.id.exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void windEnteredRelativeToTheRouteOrFromNorth() {
		// The pro variant is set first, since the wind dialog and its modes depend on the variant.
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		activity.setWayPoint(43.8f, 7.3f, false);
		fix(350, 3);
		activity.doMenuAction(R.id.wind_direction);
		EditText ground = (EditText) activity.dialogLayout.findViewById(R.id.wind_to_ground_angle);
		// 400 is taken modulo 360, giving the stored 40.
		ground.setText("400");
		activity.windToGroundManual(ground);
		assertEquals(40, config("config_wind_dir"), 0.01);
		// with a waypoint and the wind known, directions become best route, on the screen too
		assertEquals(0, activity.STATUS_OPERATIVE);
		assertEquals(0, activity.instrument.getStatus());

		activity.doMenuAction(R.id.wind_direction);
		EditText route = (EditText) activity.dialogLayout.findViewById(R.id.wind_to_route_angle);
		// Text that is not a number leaves the stored wind alone and keeps the dialog open.
		route.setText("x");
		activity.windToRouteManual(route);
		assertEquals(40, config("config_wind_dir"), 0.01);
		assertTrue(activity.alertDialog.isShowing());

		// The angle is counted from the GPS course: 350 + 30 = 380, and 380 modulo 360 is the
		// stored 20.
		route.setText("30");
		activity.windToRouteManual(route);
		assertEquals(20, config("config_wind_dir"), 0.01);
		assertFalse(activity.alertDialog.isShowing());
		// sent as a direction: it is still the wind after the screen registers again
		controller.pause().resume();
		assertEquals(20, activity.instrument.windDir, 0.01);
		// an instrument's true wind angle, from the bow, is no direction
		activity.trueWindAngle(119.5, false);
		assertEquals(20, activity.instrument.windDir, 0.01);
	}

	@Test
	public void navigationModesAreSavedAndShown() {
		// The base regatta variant offers the start mode with its timer button.
		Utils.appl_type = Utils.NAV_REGATTA_BASE;
		activity.doMenuAction(R.id.navig_type_start);
		// The start mode is status 4, best route 0, directions 6; each is also stored in
		// config_mode.
		assertEquals(4, activity.instrument.getStatus());
		assertEquals(4, (int) config("config_mode"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_button).getVisibility());
		activity.doMenuAction(R.id.navig_type_best_route);
		assertEquals(0, activity.instrument.getStatus());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.timer_button).getVisibility());
		activity.doMenuAction(R.id.navig_type_directions);
		assertEquals(6, (int) config("config_mode"));

		// the saved mode comes back at the next start
		activity.doMenuAction(R.id.navig_type_start);
		// A second activity reads config_mode at startup and comes up in the start mode saved just
		// before.
		NavigActivity next = Robolectric.buildActivity(NavigActivity.class).setup().get();
		assertEquals(4, next.instrument.getStatus());

		// a cancelled capture gives back the compass mode (auto) and the mode; so does a taken one
		Utils.appl_type = Utils.NAV_REGATTA_BASE;
		next.setWayPoint(43.8f, 7.3f, false);
		next.doMenuAction(R.id.wind_direction);
		// Capturing the wind by compass switches the compass mode to 0; cancelling puts back mode
		// 2 and status 4.
		next.windDirCompass(null);
		assertEquals(0, next.instrument.getCompassMode());
		next.doMenuAction(R.id.cancel_get_bearing);
		assertEquals(2, next.instrument.getCompassMode());
		assertEquals(4, next.instrument.getStatus());
		next.doMenuAction(R.id.wind_direction);
		next.windDirCompass(null);
		// Taking the reading also returns to status 4 and keeps config_mode at 4.
		next.getBearingClick(null);
		assertEquals(4, next.instrument.getStatus());
		assertEquals(4, (int) config("config_mode"));
	}

	@Test
	public void speechIsSetUpWhenTheVoiceDataIsThere() {
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		// A passing voice-data check is what creates the speech engine.
		activity.onActivityResult(NavigActivity.MY_DATA_CHECK_CODE, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNotNull(activity.mTts);
		// no voice for the device's language: US English
		activity.onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.US, shadowOf(activity.mTts).getCurrentLanguage());
	}

	@Test
	public void preferencesOfEachVariant() {
		Prefs compass = Robolectric.buildActivity(Prefs.class).setup().get();
		assertNotNull(compass.findPreference("compass_mode"));
		assertNull(compass.findPreference("timer_init"));

		// regatta: the timer, and no instruments server unless testing
		Utils.appl_type = Utils.NAV_REGATTA_BASE;
		Prefs regatta = Robolectric.buildActivity(Prefs.class).setup().get();
		assertNotNull(regatta.findPreference("timer_init"));
		assertNull(regatta.findPreference("InstrumentsServer"));
	}
}
