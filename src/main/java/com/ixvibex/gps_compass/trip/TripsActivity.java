/*
 * Lists the trips held by the Trips singleton. A tap makes a trip active, and a long press opens a
 * context menu to show the trip on the map, extend it with a waypoint, or delete, inspect or
 * rename it. The long-pressed trip is stored in the trip field, and every later menu action,
 * dialog callback and onWaypointCreated works on that same object, so the context menu must be
 * opened before those actions run. After each change, refresh rebuilds the adapter from Trips so
 * row positions keep matching list indexes. Most side drawer entries finish this screen and ask
 * the NavigActivity instance to perform the matching action.
 */
package com.ixvibex.gps_compass.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.instruments.InstrumentsActivity;
import com.ixvibex.gps_compass.map.Map_Activity;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass.waypoints.WaypointDlg;
import com.ixvibex.gps_compass_basic.R;

/* Activity to manage trips and to navigate through them */
public class TripsActivity extends FragmentActivity implements WaypointDlg.WaypointDlgListener {
	ListView listView;
	/**
	 * Holds one display string per trip, in the same order as Trips.getInstance().trips, so a row
	 * position can index that list directly.
	 */
	ArrayAdapter adapter;
	/**
	 * The last trip dialog shown, kept so onDestroy can unregister its listener.
	 */
	TripDialog dialog;
	// Drawer variables
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	
	Trips.Trip trip; // selected through the context menu

	// creates context menu on long items click
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		// Only adapter-view menus carry a row position; any other menu info returns early, leaving
		// trip unchanged and inflating no menu.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		// The position is valid in Trips because refresh_ adds one row per trip in list order.
		trip = Trips.getInstance().trips.get(info.position);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.trips_menu, menu);
	}

	// context menu item selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_on_map:
			Intent intent = new Intent(this, Map_Activity.class);
			// Returns the first waypoint as latitude then longitude; null means the trip has no
			// waypoints, so no map is opened.
			Double[] c = trip.getTripWaypointAsCoordinates(0);
			if(c == null) {
				Toast.makeText(this, getString(R.string.trip_is_empty), Toast.LENGTH_LONG).show();
			} else {
				intent.putExtra("latitude", c[0]);
				intent.putExtra("longitude", c[1]);
				startActivity(intent);
				finish();
			}
			return true;
		case R.id.continue_trip_by_coordinates:
			// Opens the waypoint creation dialog with this activity as listener; the new id comes
			// back through onWaypointCreated, which appends it to trip.
			Waypoint.newWaypoint(this, 0, this);
			return true;
		case R.id.continue_trip_by_distance_and_direction:
			addNeWWPByDistanceAndDirection();
			return true;
		case R.id.delete:
			AlertDialog genDlg = new AlertDialog.Builder(this).create();
			genDlg.setTitle(trip.getName());
			genDlg.setMessage(getString(R.string.confirm_delete_waypoint)
					+ "\n"
					+ getString(R.string.all_trip_waypoint_will_be_deleted));
			genDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The trip is removed by id rather than by position, then the list is
							// rebuilt so positions match Trips again.
							Trips.getInstance().remove(trip.id);
							refresh();
						}
					});
			genDlg.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.annull),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			genDlg.show();
			return true;
		case R.id.show:
			// The long-pressed trip is passed in, and the reference is kept so onDestroy can reach
			// the dialog.
			dialog = new TripDialog(trip);
			dialog.show(getSupportFragmentManager(), "trip_dialog");
			return true;
		case R.id.rename:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setWidth(200);
			input.setText(trip.name);
			alert.setView(input);
			alert.setPositiveButton(getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The typed name is set on the object and saved with updateToDB before
							// refresh shows it in the list.
							trip.name = input.getText().toString();
							trip.updateToDB();
							refresh();
						}
					});
			alert.setNegativeButton(getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Adds a waypoint at a typed distance and bearing from the trip's last waypoint, with a toast
	 * and no dialog when the trip is empty. The GPS button of the shared layout is hidden because
	 * the start point is always that last waypoint. On OK, both fields must parse as doubles;
	 * otherwise an error toast appears and the dialog stays open. On success, Calc computes the
	 * destination, a waypoint is stored, and its id is appended to the trip and saved.
	 */
	void addNeWWPByDistanceAndDirection() {
		final Double[] c = trip.getLastWaypointCoordinates();
		if(c == null) {
			Toast.makeText(this, getString(R.string.trip_is_empty), Toast.LENGTH_LONG).show();
		} else {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.new_wp_sl, null);

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setView(layout);
			final AlertDialog ad = dlgBuilder.create();

			Button okBtn = (Button) layout.findViewById(R.id.new_wp_sl_ok);
			Button gpsBtn = (Button) layout.findViewById(R.id.new_wp_sl_gps);
			gpsBtn.setVisibility(View.GONE);
			final EditText distanceET = (EditText) layout.findViewById(R.id.new_wp_sl_distance);
			final EditText directionET = (EditText) layout.findViewById(R.id.new_wp_sl_direction);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					double bearing = 0, distance = 0;
					// This Location, with an empty provider name, only carries the start
					// coordinates into Calc.
					Location start = new Location("");
					start.setLatitude(c[0]);
					start.setLongitude(c[1]);
					try {
						bearing = Double.parseDouble(directionET.getText().toString());
						distance = Double.parseDouble(distanceET.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(TripsActivity.this, TripsActivity.this.getResources().getString(R.string.invalid_entry), Toast.LENGTH_LONG).show();
						return;
					}	
					Location dest = Calc.findByDistanceAndDirection(start, bearing, distance);
					// The cast to float drops precision from the computed double coordinates
					// before storing.
					long id = Waypoint.newWaypoint((float)dest.getLatitude(), (float)dest.getLongitude());
					trip.add(id);
					trip.updateToDB();
					// The dialog is dismissed only after a successful save, so invalid input keeps
					// the entries for correction.
					ad.cancel();
				}
			});
			ad.show();
		}
	}

	// refreshes the trips list
	void refresh() {
		adapter.clear();
		refresh_();
		adapter.notifyDataSetChanged();	
	}

	void refresh_() {
		for (Trips.Trip trip : Trips.getInstance().trips) {
			// The current trip gets the localized active word in parentheses after its name, for
			// example "Race (active)".
			adapter.add(trip.name
					+ (trip.isCurrent() ? (" (" + getString(R.string.active) + ")") : ""));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the last dialog's listener when this activity is destroyed.
		if (dialog != null)
			dialog.unregisterListener();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trips);

		// Drawer list //

		// initialize drawer layout and list
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// Set up the drawer.
		final Drawer.DrawerAdapter drawerAdapter = Drawer.getInstance().getAdapter(this, new int[]{Drawer.DRAWER_TRIPS});
		mDrawerList.setAdapter(drawerAdapter);

		// set listener
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {

				// The drawer is closed first so it is shut whichever action follows.
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				// Each function selects one action; one with no case does nothing beyond closing the
				// drawer.
				switch (drawerAdapter.getFunction(pos)) {
				case Drawer.DRAWER_MENU:
					openOptionsMenu();
					break;
				case Drawer.DRAWER_NAVIG:
					finish();
					// Regatta variants also switch the navigation screen to best-route mode after
					// this screen finishes.
					if (Utils.isRegatta()) {
						NavigActivity.getInstance().doMenuAction(R.id.navig_type_best_route);				
					}
					break;
				case Drawer.DRAWER_MARK_WAYPOINT:
					// Marking a waypoint keeps this screen open; the constant marks it as no
					// start-line end.
					Waypoint.newWaypoint(TripsActivity.this, DBConstants.WAYPOINT_START_LINE_NONE);
					break;
				case Drawer.DRAWER_MAP:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.map);
					break;
				case Drawer.DRAWER_INSTRUMENTS:
					finish();
					Intent intent = new Intent(TripsActivity.this, InstrumentsActivity.class);
					startActivity(intent);
					break;
				case Drawer.DRAWER_ANGLES:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.navig_type_directions);
					break;
				case Drawer.DRAWER_START:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.navig_type_start);
					break;
				case Drawer.DRAWER_WIND:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.wind_direction);
					break;
				case Drawer.DRAWER_WAYPOINTS:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.waypoints);
					break;
				case Drawer.DRAWER_MARK_START_LEFT:
					Waypoint.newWaypoint(TripsActivity.this, DBConstants.WAYPOINT_START_LINE_LEFT);
					break;
				case Drawer.DRAWER_MARK_START_RIGHT:
					Waypoint.newWaypoint(TripsActivity.this, DBConstants.WAYPOINT_START_LINE_RIGHT);
					break;
				case Drawer.DRAWER_BEARING:
					finish();
					NavigActivity.getInstance().doMenuAction(R.id.new_bearing);
					break;
				}
			}
		});

		Button b = (Button) findViewById(R.id.new_trip);
		b.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Creates a trip through Trips, then rebuilds the list so it appears.
				Trips.getInstance().add();
				refresh();
			}
		});
		adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1);
		// refresh_ is enough here because the adapter is new and empty.
		refresh_();
		listView = (ListView) findViewById(R.id.trips_list_view);
		listView.setAdapter(adapter);
		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// A tap makes the tapped trip current and then closes the screen.
				Trips.getInstance().setCurrentTripId(Trips.getInstance().trips.get(position).id);
				refresh();
				finish();
			}
		});
		Toast toast = Toast.makeText(this,
				getString(R.string.press_to_activate_deactivate)
						+ "\n\n"
						+ getString(R.string.long_press_for_other_functions),
				Toast.LENGTH_SHORT);
		toast.show();
		Trips.Trip ct = Trips.getInstance().getCurrentTrip();
		// When a trip is already current, its dialog opens at start, built here without a trip
		// argument.
		if (ct != null) {
			dialog = new TripDialog();
			dialog.show(getSupportFragmentManager(), "trip_dialog");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Navigate and map both close this screen; map also opens the map activity, with no
		// coordinates.
		case R.id.navigate:
			finish();
			return true;
		case R.id.map:
			finish();
			Intent intent = new Intent(this, Map_Activity.class);
			startActivity(intent);
			return true;
		case R.id.new_waypoint:
			return true;
		default:
			// Unhandled items return false, so the framework can process them elsewhere.
			return false;
		}
	}

	@Override
	public void onWaypointCreated(long id) {
		// trip stays null until a context menu has been opened; before that, a created waypoint is
		// not added to any trip.
		if(trip != null) {
			trip.add(id);
			trip.updateToDB();
		}
		
	}
}
