/*
 * Robolectric tests that drive NavigActivity and the waypoint list through the main menu, drawer,
 * context menus, dialogs and map taps. Each test checks the result in the waypoint and config
 * tables by raw SQL, in the latest toast, or in the intents the activities start. Each test gets a
 * fresh NavigActivity from start, and some tests change the static Utils.appl_type, which reset
 * puts back. After every click that posts work, idle must run so that dialogs, toasts and location
 * callbacks have finished before the asserts read them.
 */
package com.ixvibex.gps_compass.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.map.Map_Activity;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 12 and 19: waypoint list, mark position, share, licence limits. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

	NavigActivity nav;
	/**
	 * Utils.appl_type is static, so a value set by one test would otherwise carry into the tests
	 * that run after it; start saves it here for reset.
	 */
	int applType;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so its menus, drawer and
		// instrument are live.
		nav = Robolectric.buildActivity(NavigActivity.class).setup().get();
		applType = Utils.appl_type;
	}

	@After
	public void reset() {
		Utils.appl_type = applType;
	}

	/**
	 * Runs every task queued on the main looper, so posted dialogs, toasts and location deliveries
	 * have happened before the caller asserts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((EditText) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	/**
	 * The cursor is left on its first row, so callers read column 0 at once and must close it; the
	 * SQL must return at least one row.
	 */
	static Cursor query(String sql) {
		Cursor c = DBData.getInstance().getWritableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * The tap test reads -1 from this column once the active waypoint is turned off.
	 */
	static int currentWaypoint() {
		Cursor c = query("select config_current_waypoint from config");
		int id = c.getInt(0);
		c.close();
		return id;
	}

	static int waypointCount() {
		Cursor c = query("select count(*) from waypoint");
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Opens the waypoint list the way the main menu does. */
	WaypointsActivity openList() {
		// The intent is taken from nav's record of started activities and the list is built from
		// it by hand, so the list sees the same extras (action 2) the menu sends.
		nav.doMenuAction(R.id.waypoints);
		Intent i = shadowOf(nav).getNextStartedActivity();
		assertEquals(2, i.getIntExtra("action", -1));
		WaypointsActivity a = Robolectric.buildActivity(WaypointsActivity.class, i).setup().get();
		idle();
		return a;
	}

	/** Long-presses row pos (context menu through the framework) and picks item. */
	public static void contextAction(ListView lv, int pos, int item) {
		// Measuring and laying out makes the ListView create its row views; without this
		// getChildAt(pos) has no row to long-press. pos counts visible rows, which match adapter
		// rows here because the list starts at its top.
		lv.measure(480, 800);
		lv.layout(0, 0, 480, 800);
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(pos)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Finds the menu row by item id rather than by place, because which entries the menu shows
		// depends on the licence type and on the waypoint.
		int i = 0;
		while (((MenuItem) items.getItem(i)).getItemId() != item)
			i++;
		shadowOf(menu).clickOnItem(i);
		idle();
	}

	View dialogView() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Speed and bearing are set as well as position, so the fix looks like a moving boat to
	 * whatever reads it.
	 */
	void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(3f);
		fix.setBearing(90f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) nav.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		idle();
	}

	static void tap(View v, float x, float y) {
		// Down and up at the same point and time make a tap with no movement, so a map view treats
		// it as a tap and not as a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Types a bad distance in the latest distance-and-direction dialog: it stays, with nothing stored. */
	void refused(String distance) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View v = dialogView();
		// A valid direction of 90 is typed, so only the distance can cause the refusal.
		type(v, R.id.new_wp_sl_direction, "90");
		type(v, R.id.new_wp_sl_distance, distance);
		// The count is read before OK, so the last assert shows that nothing was stored.
		int count = waypointCount();
		v.findViewById(R.id.new_wp_sl_ok).performClick();
		idle();
		assertEquals(nav.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(count, waypointCount());
	}

	@Test
	public void markCurrentPositionOpensDialogAtFixAndStoresIt() {
		// 45.5125 degrees is 45° 30.75', shown as 30' 45"; -9.25 is -9° 15'. The dialog fields
		// below check these numbers.
		fix(45.5125, -9.25);

		ListView drawer = nav.findViewById(R.id.left_drawer);
		Drawer.DrawerAdapter da = (Drawer.DrawerAdapter) drawer.getAdapter();
		// Searches for the drawer entry with function 9 instead of assuming a fixed position,
		// since the drawer's rows can differ.
		int pos = 0;
		while (da.getFunction(pos) != 9)
			pos++;
		drawer.performItemClick(null, pos, 0);
		idle();

		View v = dialogView();
		assertEquals("45", text(v, R.id.latitude_gradi));
		assertEquals("30", text(v, R.id.latitude_primi));
		assertEquals("45", text(v, R.id.latitude_secondi));
		assertEquals("-9", text(v, R.id.longitude_gradi));
		assertEquals("15", text(v, R.id.longitude_primi));
		v.findViewById(R.id.ok_wp_button).performClick();
		idle();

		Cursor c = query("select waypoint_latitude, waypoint_longitude from waypoint order by _id desc");
		assertEquals(45.5125, c.getDouble(0), 1e-4);
		assertEquals(-9.25, c.getDouble(1), 1e-4);
		c.close();
	}

	@Test
	public void tapActivatesThenDeactivates() {
		// The first tap on a row makes that waypoint current and closes the list; a tap on the
		// already current waypoint clears it to -1.
		int id = Waypoint.newWaypoint(43.5f, 10.25f);
		WaypointsActivity a = openList();
		a.getListView().performItemClick(null, 0, 0);
		assertEquals(id, currentWaypoint());
		assertEquals(nav.getString(R.string.waypoint_activated), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		openList().getListView().performItemClick(null, 0, 0);
		assertEquals(-1, currentWaypoint());
		assertEquals(nav.getString(R.string.waypoint_deactivated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newByLatLonThenEditRefusesBadInputThenDelete() {
		WaypointsActivity a = openList();
		a.findViewById(R.id.new_wp).performClick();
		// new_wp opens a chooser and new_wp_xy picks entry by latitude and longitude; 43° 30' and
		// 10° 15' become 43.5 and 10.25 in the row text.
		dialogView().findViewById(R.id.new_wp_xy).performClick();
		View v = dialogView();
		type(v, R.id.latitude_gradi, "43");
		type(v, R.id.latitude_primi, "30");
		type(v, R.id.longitude_gradi, "10");
		type(v, R.id.longitude_primi, "15");
		v.findViewById(R.id.ok_wp_button).performClick();
		assertEquals(1, a.getListAdapter().getCount());
		assertTrue(((String) a.getListAdapter().getItem(0)).endsWith(" 43.5,10.25"));

		contextAction(a.getListView(), 0, R.id.show);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		v = dialogView();
		assertEquals("43", text(v, R.id.latitude_gradi));
		// 60 minutes is refused with the dialog left open; 45 is accepted, giving 43 + 45/60 =
		// 43.75.
		type(v, R.id.latitude_primi, "60");
		v.findViewById(R.id.ok_wp_button).performClick();
		assertEquals(nav.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		type(v, R.id.latitude_primi, "45");
		v.findViewById(R.id.ok_wp_button).performClick();
		assertFalse(edit.isShowing());
		Cursor c = query("select waypoint_latitude from waypoint");
		assertEquals(43.75, c.getDouble(0), 1e-6);
		c.close();

		contextAction(a.getListView(), 0, R.id.delete);
		// Delete asks first; only the positive button removes the row from the table and from the
		// adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, waypointCount());
		assertEquals(0, a.getListAdapter().getCount());
	}

	@Test
	public void shareSendsMapsLinkAndShowOnMapPassesPosition() {
		Waypoint.newWaypoint(43.5f, -10.25f);
		WaypointsActivity a = openList();

		// Share wraps an ACTION_SEND in a chooser, and the text is a maps link with
		// latitude,longitude followed by a newline.
		contextAction(a.getListView(), 0, R.id.share);
		Intent chooser = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://maps.google.com/?q=loc:43.5,-10.25\n", send.getStringExtra(Intent.EXTRA_TEXT));

		contextAction(a.getListView(), 0, R.id.show_on_map);
		// Show on map is started from the list activity and passes the position as double extras.
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(Map_Activity.class.getName(), map.getComponent().getClassName());
		assertEquals(43.5, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(-10.25, map.getDoubleExtra("longitude", 0), 1e-6);
	}

	@Test
	public void regattaBasicRefusesNewBearingAtLimits() {
		// Four stored waypoints still let the bearing dialog open; the fifth makes the menu show
		// the "(5)" toast, and the same dialog stays the latest, so no new one was opened.
		Utils.appl_type = 0;
		for (int i = 0; i < 4; i++)
			Waypoint.newWaypoint(40f + i, 10f);
		nav.doMenuAction(R.id.new_bearing);
		AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(opened.isShowing());
		opened.dismiss();

		Waypoint.newWaypoint(45f, 10f);
		nav.doMenuAction(R.id.new_bearing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(nav.getString(R.string.max_stored_waypoint_reached_1) + " (5) "));
		assertSame(opened, ShadowAlertDialog.getLatestAlertDialog());

		// The 30 limit is on the highest id, so deleting rows does not lift it.
		while (Waypoint.newWaypoint(0f, 0f) < 30) ;
		DBData.getInstance().getWritableDatabase().delete("waypoint", "_id < 30", null);
		nav.doMenuAction(R.id.new_bearing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(nav.getString(R.string.max_waypoint_reached_1) + " (30) "));
		assertSame(opened, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startLineEndsFromTheListReachTheInstrument() {
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		Waypoint.newWaypoint(43.70f, 7.26f);
		Waypoint.newWaypoint(43.70f, 7.27f);
		WaypointsActivity a = openList();
		// The left end is taken from row 0 and the right end from row 1; each step has its own
		// toast.
		contextAction(a.getListView(), 0, R.id.startline_left);
		assertEquals(nav.getString(R.string.second_waypoint_for_start_line), ShadowToast.getTextOfLatestToast());
		contextAction(a.getListView(), 1, R.id.startline_right);
		assertEquals(nav.getString(R.string.start_line_defined), ShadowToast.getTextOfLatestToast());

		// Switches the instrument to start mode and draws it on an offscreen canvas; the canvas
		// shadow's text history is joined with "|" and used as the assert message, so a failure
		// shows what was drawn.
		nav.doMenuAction(R.id.navig_type_start);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		nav.instrument.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		String texts = "";
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			texts += drawn.getDrawnTextEvent(i).text + "|";
		assertTrue(texts, texts.contains(nav.getString(R.string.start_line) + " "));
	}

	@Test
	public void distanceAndDirectionRefuseBadInput() {
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		// The fix gives a current position and the two ends give a start line, so both
		// distance-and-direction choices can open their dialogs: "" and "two" are each refused.
		fix(43.7, 7.25);
		Waypoint.newWaypoint(43.70f, 7.26f);
		Waypoint.newWaypoint(43.70f, 7.27f);
		WaypointsActivity a = openList();
		contextAction(a.getListView(), 0, R.id.startline_left);
		contextAction(a.getListView(), 1, R.id.startline_right);

		a.findViewById(R.id.new_wp).performClick();
		dialogView().findViewById(R.id.new_wp_angle_dist_start_line).performClick();
		refused("");
		a.findViewById(R.id.new_wp).performClick();
		dialogView().findViewById(R.id.new_wp_angle_dist_current).performClick();
		refused("two");

		// the map marker's menu, on the map centred on the first waypoint
		contextAction(a.getListView(), 0, R.id.show_on_map);
		Map_Activity m = Robolectric.buildActivity(Map_Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		MapView map = (MapView) m.findViewById(R.id.cat_map);
		// 43.70, 7.26 in microdegrees is the first waypoint, where the map was centred; tapping
		// its pixel opens the marker's menu, whose item 5 starts a new waypoint from that point.
		Point p = map.getProjection().toPixels(new GeoPoint(43700000, 7260000), new Point());
		tap(map, p.x, p.y);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.new_waypoint_from_here), shadowOf(menu).getItems()[5]);
		shadowOf(menu).clickOnItem(5);
		refused("x");
	}

	@Test
	public void compassTapKeepsTheLicenceLimits() {
		// With five stored waypoints under NAV_REGATTA_BASE, a tap on the compass gives the "(5)"
		// toast and opens no dialog; under NAV_REGATTA_PRO the same tap opens a new one.
		Utils.appl_type = Utils.NAV_REGATTA_BASE;
		for (int i = 0; i < 5; i++)
			Waypoint.newWaypoint(40f + i, 10f);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(nav.instrument, 100, 100);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(nav.getString(R.string.max_stored_waypoint_reached_1) + " (5) "));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		tap(nav.instrument, 100, 100);
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Checks the signed zero degrees, goes through the other two formats, then presses OK. */
	static void allFormatsThenOk(View v) {
		// For -0.5 and -0.25 the whole degrees are 0, so the minus sign can only be kept as "-0".
		// It must still be there after the two format changes.
		assertEquals("-0", text(v, R.id.latitude_gradi));
		assertEquals("-0", text(v, R.id.longitude_gradi));
		v.findViewById(R.id.format_wp_button).performClick();
		v.findViewById(R.id.format_wp_button).performClick();
		assertEquals("-0", text(v, R.id.longitude_gradi));
		v.findViewById(R.id.ok_wp_button).performClick();
		idle();
	}

	@Test
	public void pointsLessThanADegreeSouthOrWestKeepTheirSign() {
		fix(-0.5, -0.25);
		// Opens the mark-position dialog filled from the last fix. The second half edits the same
		// row and saves it again, and the sign must stay in the list text.
		Waypoint.newWaypoint(nav, 0);
		allFormatsThenOk(dialogView());
		WaypointsActivity a = openList();
		assertTrue(((String) a.getListAdapter().getItem(0)).endsWith(" -0.5,-0.25"));

		contextAction(a.getListView(), 0, R.id.show);
		allFormatsThenOk(dialogView());
		assertTrue(((String) a.getListAdapter().getItem(0)).endsWith(" -0.5,-0.25"));
	}

	@Test
	public void decimalDegreesOutOfRangeRefused() {
		Waypoint.newWaypoint(nav, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View v = dialogView();
		// One format click leads to the decimal-degree field latitude_gradi_1; 91 lies beyond the
		// 90-degree latitude range, so the dialog stays open and no row is stored.
		v.findViewById(R.id.format_wp_button).performClick();
		type(v, R.id.latitude_gradi_1, "91");
		v.findViewById(R.id.ok_wp_button).performClick();
		assertEquals(nav.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(0, waypointCount());
	}
}
