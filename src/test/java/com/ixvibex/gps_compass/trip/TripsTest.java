/*
 * Tests the trips list screen, opened from NavigActivity's trips action, and checks that what it
 * does is kept in the database. Trips are created, continued with a new waypoint, renamed, deleted
 * or made current through the screen's buttons, list taps and context menu. Each result is checked
 * against a fresh Trips loaded from the database, and the legs grid is checked for a trip loaded
 * without waypoints. The looper is idled after each action so posted list updates are done before
 * the checks.
 */
package com.ixvibex.gps_compass.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.waypoints.WaypointsTest;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: trips list, kept in navig.db. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	NavigActivity nav;
	TripsActivity a;
	ListView list;

	/**
	 * The trips screen is built from the intent the main screen's trips action records, as the app
	 * opens it.
	 */
	@Before
	public void start() {
		nav = Robolectric.buildActivity(NavigActivity.class).setup().get();
		nav.doMenuAction(R.id.trips);
		Intent i = shadowOf(nav).getNextStartedActivity();
		a = Robolectric.buildActivity(TripsActivity.class, i).setup().get();
		list = a.findViewById(R.id.trips_list_view);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fresh load from navig.db, as the app does on start. */
	static Trips reload() {
		Trips t = new Trips(RuntimeEnvironment.getApplication());
		t.loadFromDB();
		return t;
	}

	static View dialogView() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Uses the waypoints test's helper to pick a context menu item on a list row.
	 */
	void contextAction(int pos, int item) {
		WaypointsTest.contextAction(list, pos, item);
	}

	void newTrip() {
		a.findViewById(R.id.new_trip).performClick();
		idle();
	}

	@Test
	public void newTripContinueRenameAndDeleteAreKept() {
		newTrip();
		newTrip();
		assertEquals(2, list.getAdapter().getCount());
		// The newest trip is the active one, marked by the suffix in its list text.
		assertTrue(((String) list.getAdapter().getItem(1)).endsWith("(" + a.getString(R.string.active) + ")"));

		contextAction(1, R.id.continue_trip_by_coordinates);
		View v = dialogView();
		((EditText) v.findViewById(R.id.latitude_gradi)).setText("42");
		((EditText) v.findViewById(R.id.longitude_gradi)).setText("10");
		// Continuing by coordinates adds one waypoint at 42, 10 to the second trip.
		v.findViewById(R.id.ok_wp_button).performClick();

		contextAction(0, R.id.rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Elba");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Elba", list.getAdapter().getItem(0));

		Trips t = reload();
		assertEquals(2, t.trips.size());
		assertEquals("Elba", t.trips.get(0).name);
		assertEquals(1, t.trips.get(1).waypoints.size());

		// The waypoint id is read before the delete, which must also remove the trip's waypoints.
		long wp = t.trips.get(1).waypoints.get(0);
		contextAction(1, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, reload().trips.size());
		Cursor c = DBData.getInstance().getWritableDatabase().rawQuery(
				"select count(*) from waypoint where _id = ?", new String[] { "" + wp });
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void tapMakesTripCurrentInDatabase() {
		newTrip();
		newTrip();
		long first = Trips.getInstance().trips.get(0).id;
		// Tapping a trip makes it current and closes the screen; a reload shows the choice was
		// stored.
		list.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		assertEquals(first, reload().getCurrentTripId());
	}

	@Test
	public void legsGridShowsEachLegOfTripLoadedEmpty() {
		newTrip();
		reload(); // as after a restart: the trip comes back from navig.db with no waypoints
		contextAction(0, R.id.continue_trip_by_coordinates);
		dialogView().findViewById(R.id.ok_wp_button).performClick();
		contextAction(0, R.id.continue_trip_by_distance_and_direction);
		View v = dialogView();
		((EditText) v.findViewById(R.id.new_wp_sl_distance)).setText("1");
		((EditText) v.findViewById(R.id.new_wp_sl_direction)).setText("90");
		// The second waypoint lies 1 mile at 90 degrees from the first, making one leg.
		v.findViewById(R.id.new_wp_sl_ok).performClick();

		contextAction(0, R.id.show);
		GridView grid = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(R.id.tripGridView);
		ListAdapter g = grid.getAdapter();
		// Cells 4 to 6 hold that leg's number, its distance with two decimals and its direction.
		assertEquals(8, g.getCount());
		assertEquals("1", text(g, 4, grid));
		assertEquals(String.format("%.02f M", 1.0f), text(g, 5, grid));
		assertEquals("90°", text(g, 6, grid));
	}

	@Test
	public void backOnLegsGridStopsItsWindUpdates() {
		newTrip();
		contextAction(0, R.id.show);
		// Closing the grid with back must stop its wind updates, so a TWD sent afterwards leaves
		// the dialog's ground wind unchanged.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		double wind = a.dialog.groundWindDirection;
		NavSource.getInstance().sendToListeners("TWD", wind + 90);
		assertEquals(wind, a.dialog.groundWindDirection, 0);
	}

	static String text(ListAdapter g, int cell, GridView grid) {
		return ((TextView) g.getView(cell, null, grid).findViewById(R.id.tripGridItem)).getText().toString();
	}
}
