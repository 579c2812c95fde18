/*
 * Lists stored waypoints from the "waypoint" table. A tap makes one the active navigation target
 * and a long press opens actions: edit coordinates, show on map, rename, delete, share, mark as a
 * start-line end, or derive a new waypoint. With action 0 it instead lists type-2 waypoints and
 * hands the picked id to NavigActivity. The row-building methods fill the adapter in cursor order,
 * so click handlers map a row index straight to a cursor position. After a database change they
 * close the cursor and rebuild the list. The coordinate dialogs share latitude, longitude,
 * waypointMode and dialogLayout: initWP writes the fields from the two numbers in the current
 * format, getWP parses them back, and formatWP cycles among three formats.
 */
package com.ixvibex.gps_compass.waypoints;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.instruments.InstrumentsActivity;
import com.ixvibex.gps_compass.map.Map_Activity;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.gps_compass.utils.PositionSender;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * onCreate reads the int extra "action": 0 builds the type-2 picker, 2 builds the editable list
 * with tap and long-press handling, and any other value builds no list.
 */
public class WaypointsActivity extends ListActivity {
	
	/**
	 * Holds this activity as a Context for the anonymous listeners below, where "this" would mean
	 * the listener.
	 */
	ListActivity list = this;
	/**
	 * Rebuilt from scratch by wpListWaypoint and wpGetBearing; rows are added in cursor order, so
	 * the row index equals the cursor position (plus one in the picker, whose row 0 is "create").
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Shared by the list builders and every click and menu handler, which move it to the tapped
	 * row; it must stay open while the list is shown.
	 */
	private Cursor cursor;
	
	/**
	 * The three coordinate entry formats: degrees/minutes/seconds, decimal degrees, and degrees
	 * with decimal minutes; formatWP steps through them in this order.
	 */
	static final int WAYPOINT_MODE_3_FIELDS = 0;
	static final int WAYPOINT_MODE_DECIMAL = 1;
	static final int WAYPOINT_MODE_DECIMAL_PRIMI = 2;
	int waypointMode = WAYPOINT_MODE_3_FIELDS;
	
	/**
	 * The most recently built dialog and its inflated layout; initWP and getWP look up their
	 * fields in dialogLayout, so they only work after a layout with those ids (insert_wp) was
	 * inflated.
	 */
	AlertDialog alertDialog;
	View dialogLayout;

	/**
	 * Working coordinates, overwritten by onCreateContextMenu, getGpsWP and a successful getWP;
	 * initWP displays them and the OK handlers save them.
	 */
	double latitude;
	double longitude;
	/**
	 * Id of the active waypoint as read from the config table; the handlers write -1 there to mean
	 * none is active.
	 */
	int current_wp;
	/**
	 * Filled by onCreateContextMenu from the long-pressed row, then read by the context-menu
	 * actions and their dialogs.
	 */
	int selectedItemId;
	String selectedItemName;
	int startLineType;//0=none, 1=left, 2=right
	

	/**
	 * Reads the active waypoint id, then queries all waypoints except type 2 ordered by _id, and
	 * shows each as "name [(active)] lat,lon".
	 */
	void wpListWaypoint(){
		String[] from = {"_id", "waypoint_name", "waypoint_latitude", "waypoint_longitude", "waypoint_start_line"};
		
		cursor =
		DBData.getInstance().getWritableDatabase().query("config", new String[]{"config_current_waypoint"}, null, null, null, null, null);
		cursor.moveToFirst();
		current_wp = cursor.getInt(cursor.getColumnIndex("config_current_waypoint"));
		cursor.close();
		cursor =
		DBData.getInstance().getWritableDatabase().query("waypoint", from, "waypoint_type != 2", null, null, null, "_id");
        // Callers that rebuild the list first call stopManagingCursor and close on the old cursor,
        // because this line replaces the field.
        startManagingCursor(cursor);
        
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Forces '.' as the separator whatever the locale and prints up to six decimals, e.g.
        // 45.1234567 becomes "45.123457" and 9.5 becomes "9.5"; values are read with getFloat, so
        // they carry float precision.
        DecimalFormat myFormatter = new DecimalFormat();
		DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
		sym.setDecimalSeparator('.');
		myFormatter.setDecimalFormatSymbols(sym);
		myFormatter.applyPattern("#.######");
		if (cursor.moveToFirst()) {
	         do {
	            String s = new String();
	            s = cursor.getString(cursor.getColumnIndex("waypoint_name"));
	            // Compares by _id, so the tag survives renames; an id of -1 matches no row.
	            if (cursor.getInt(cursor.getColumnIndex("_id")) == current_wp)
	            	s += " (" + getString(R.string.active) + ")";
	            s += " ";
	            s += myFormatter.format(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")));
	            s += ",";
	            s += myFormatter.format(cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")));
	            adapter.add(s);
	         } while (cursor.moveToNext());
	     }
		setListAdapter(adapter);
	}
	
	/**
	 * Registers the long-press menu and makes a tap toggle the tapped waypoint as the navigation
	 * target, persisting the choice and closing the activity.
	 */
	void contextMenuListWP() {
		ListView lv = getListView();
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	   // Valid because wpListWaypoint filled the adapter in cursor order.
        	   cursor.moveToPosition(position);
        	   int wp = cursor.getInt(cursor.getColumnIndex("_id"));
        	   // Tapping the active waypoint deactivates it: NavigActivity gets (-1,-1,false) and
        	   // -1 is stored as the current id.
        	   if (wp == current_wp) {
        		   NavigActivity.getInstance().setWayPoint(-1,-1,false);
        		   wp = -1;
        		   Toast toast = Toast.makeText(NavigActivity.getInstance(), getString(R.string.waypoint_deactivated), Toast.LENGTH_SHORT);
       				toast.show();
        	   } else {
        		   Toast toast = Toast.makeText(NavigActivity.getInstance(), getString(R.string.waypoint_activated), Toast.LENGTH_SHORT);
      				toast.show();
        		   NavigActivity.getInstance().setWayPoint(cursor.getFloat(cursor.getColumnIndex("waypoint_latitude")),
        				   cursor.getFloat(cursor.getColumnIndex("waypoint_longitude")), true);
        	   }
        	   	// The update has no where clause, so every config row gets the new id; finish then
        	   	// returns to the caller.
        	   	ContentValues values = new ContentValues();
        	   	values.clear();
				values.put("config_current_waypoint", wp);
				DBData.getInstance().getWritableDatabase().update("config", values, null , null );
				finish();
           }
        });
	}
	
	/**
	 * Copies the long-pressed row into the selected* fields and latitude/longitude before
	 * inflating the menu, because onContextItemSelected and the dialogs it opens read only those
	 * fields.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;        
		try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
                return;
        }
        cursor.moveToPosition(info.position);
        latitude = cursor.getFloat(cursor.getColumnIndex("waypoint_latitude"));
        longitude = cursor.getFloat(cursor.getColumnIndex("waypoint_longitude"));
        selectedItemId = cursor.getInt(cursor.getColumnIndex("_id"));
        selectedItemName = cursor.getString(cursor.getColumnIndex("waypoint_name"));
        startLineType = cursor.getInt(cursor.getColumnIndex("waypoint_start_line"));
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.waypoints_menu, menu);
        
        // For application types 2 and 3 the two start-line items are hidden, leaving the other
        // waypoint actions.
        if (Utils.appl_type == 2 || Utils.appl_type == 3) {
        	MenuItem m1 = menu.findItem(R.id.startline_left);
        	m1.setVisible(false);
        	MenuItem m2 = menu.findItem(R.id.startline_right);
        	m2.setVisible(false);
    	}
	}
	
	 /**
	  * Runs the action picked from the long-press menu on the row cached by onCreateContextMenu.
	  */
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case R.id.show:
	    	 // Opens the coordinate editor preloaded with the cached position of that waypoint.
	    	 showWP();
	         return true;
	         
	     case R.id.show_on_map:
		       // The map receives the cached coordinates as double extras; this activity then
		       // closes.
		       Intent intent = new Intent(this, Map_Activity.class);
		       intent.putExtra("latitude", latitude);
		       intent.putExtra("longitude", longitude);
		       startActivity(intent);
		       finish();
	         return true;
	         
	     case R.id.rename:
	    	 
	    	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	   
	    	    // The text box starts with the current name so the user edits rather than retypes
	    	    // it.
	    	    final EditText input = new EditText(this);
	    	    input.setWidth(200);
	    	    input.setText(selectedItemName);
	    	    alert.setView(input);
	    	    

	    	    
	    	    alert.setPositiveButton(getText(R.string.ok),
	    	     new DialogInterface.OnClickListener() {
	    	         
	    	         
	    	     public void onClick(DialogInterface dialog, int whichButton) {
	    	      // Surrounding spaces are trimmed before the row with selectedItemId is updated.
	    	      String value = input.getText().toString().trim();
	    	      ContentValues values = new ContentValues();
	        	  values.put("waypoint_name", value );
	        	  DBData.getInstance().getWritableDatabase().update("waypoint", values, "_id = " + selectedItemId, null);
	        	  // The managed cursor is released before closing so the activity does not act on
	        	  // a closed cursor; wpListWaypoint then installs a fresh one showing the new
	        	  // name.
	        	  stopManagingCursor(cursor);
	        	  cursor.close();
	        	  wpListWaypoint();
	    	     }
	    	   });


	    	    alert.setNegativeButton(getText(R.string.cancel),
	    	     new DialogInterface.OnClickListener() {
	    	          public void onClick(DialogInterface dialog, int whichButton) {
	    	    	    dialog.cancel();
	    	        }
	    	    });

	    	    alert.show();
	    	 
	    	 
	         return true;
	         
	     case R.id.delete:
	    	 // This local dialog hides the alertDialog field, so the coordinate dialogs keep their
	    	 // own reference.
	    	 AlertDialog alertDialog;
	    	 alertDialog = new AlertDialog.Builder(this).create();
	    	 alertDialog.setTitle(selectedItemName);
	    	 alertDialog.setMessage(getString(R.string.confirm_delete_waypoint));
	    	 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	// Deleting the active waypoint first clears it from every config row and from
	    	    	// NavigActivity, so navigation does not keep pointing at a removed row.
	    	    	if (selectedItemId == current_wp) {
	    	    		ContentValues values = new ContentValues();
	    	        	values.put("config_current_waypoint", -1);
	    	        	DBData.getInstance().getWritableDatabase().update("config", values, null , null);
	    	        	NavigActivity.getInstance().setWayPoint(-1,-1,false);
	    	    	}
	    	    	DBData.getInstance().getWritableDatabase().delete("waypoint", "_id=" + selectedItemId, null);
	    	    	// Trips are reloaded from the database after the delete, then the list is
	    	    	// rebuilt without the row.
	    	    	Trips.getInstance().loadFromDB();
	    	    	stopManagingCursor(cursor);
	    	    	cursor.close();
	    	    	wpListWaypoint();
	    	    }
	    	 });
	    	 alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
	     	    public void onClick(DialogInterface dialog, int which) {
	     	    }
	    	 });
	    	 alertDialog.show();
	         return true;
	         
	     case R.id.share:
	    	 // Shares the cached coordinates through PositionSender, using NavigActivity as its
	    	 // context.
	    	 PositionSender sender = new PositionSender(NavigActivity.getInstance(), latitude, longitude);
	    	 sender.send();
	    	 return true;
	    	 
	     case R.id.startline_left:
	     case R.id.startline_right:
	    	 // Side codes match startLineType: 1 for the left end, 2 for the right end.
	    	 int type;
	    	 if (item.getItemId() == R.id.startline_left) {
	    		 type = 1;
	    	 } else {
	    		 type = 2;
	    	 }
	    	 // If a waypoint already holds this side, the user must confirm; OK clears that side
	    	 // and assigns it to the selected waypoint, while Cancel closes the activity.
	    	 if (NavigActivity.getInstance().countStartLineWP(type) >= 1) {
	    		 AlertDialog startLinealertDialog;
	    		 startLinealertDialog = new AlertDialog.Builder(this).create();
		    	 if (type == 1)
		    		 startLinealertDialog.setTitle(getString(R.string.startline_left) + " " + getString(R.string.start_line_already_defined));
		    	 else
		    		 startLinealertDialog.setTitle(getString(R.string.startline_right) + " " + getString(R.string.start_line_already_defined));
		    	 startLinealertDialog.setMessage(getString(R.string.confirm_redefine_start_line));
		    	 // Copied into a final local so the anonymous listener can read it.
		    	 final int side = type;
		    	 startLinealertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    	NavigActivity.getInstance().resetStartLineWP(side);
		    	    	NavigActivity.getInstance().setStartLineWP(selectedItemId, side);
		    	    	stopManagingCursor(cursor);
					    cursor.close();
					    wpListWaypoint();
					    Toast toast;
					    // The line is built only once two waypoints of either side exist; e.g.
					    // left set earlier and right set now gives a count of 2, so setStartLine
					    // runs, while a single end only asks for the second one.
					    if (NavigActivity.getInstance().countStartLineWP(DBConstants.WAYPOINT_START_LINE_ANY) < 2)
						    toast = Toast.makeText(list, getString(R.string.second_waypoint_for_start_line), Toast.LENGTH_LONG);
						else {
							NavigActivity.getInstance().setStartLine();
							toast = Toast.makeText(list, getString(R.string.start_line_defined), Toast.LENGTH_LONG);
						}
						toast.show();
		    	    }
		    	 });
		    	 startLinealertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
		     	    public void onClick(DialogInterface dialog, int which) {
		     	    	finish();
		     	    }
		    	 });
		    	 startLinealertDialog.show();
	    	 } else {
	    		 // With no waypoint on this side yet, it is assigned at once without a prompt, and
	    		 // the activity closes after the toast.
	    		 NavigActivity.getInstance().setStartLineWP(selectedItemId, type);
		    	 stopManagingCursor(cursor);
			     cursor.close();
			     wpListWaypoint();
			     Toast toast;
			     if (NavigActivity.getInstance().countStartLineWP(DBConstants.WAYPOINT_START_LINE_ANY) < 2)
			    	 toast = Toast.makeText(this, getString(R.string.second_waypoint_for_start_line), Toast.LENGTH_LONG);
			     else {
			    	 NavigActivity.getInstance().setStartLine();
			    	 toast = Toast.makeText(this, getString(R.string.start_line_defined), Toast.LENGTH_LONG);
			     }
			     toast.show();
			     finish();
	    	 }
	    	 return true;
	    	 
	     case R.id.new_waypoint_from_here:
	    	 // Passing false skips GPS, so the new point is measured from the long-pressed
	    	 // waypoint's cached latitude/longitude.
	    	 newWPFromHere(false);
	    	 return true;
	     default:
	         return super.onContextItemSelected(item);
	     }
	 }
	
	/**
	 * Lists type-2 waypoints for picking one and stores the choice in NavigActivity.wayPointId; -1
	 * means a new one should be created.
	 */
	void wpGetBearing(){
		String[] from = {"_id", "waypoint_name"};
		
		cursor =
		DBData.getInstance().getWritableDatabase().query("waypoint", from, "waypoint_type = 2", null, null, null, "_id");
		// With no type-2 waypoints there is nothing to pick, so -1 is set and the activity closes
		// without showing a list.
		if (cursor.getCount() == 0) {
			NavigActivity.getInstance().wayPointId = -1;
			finish();
		}
		else {
	        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	        // Row 0 is the "create" entry, which shifts every waypoint row down by one.
	        adapter.add(getString(R.string.create_waypoint));
			if (cursor.moveToFirst()) {
		         do {
		            String s = new String();
		            s = cursor.getString(cursor.getColumnIndex("waypoint_name"));		            
		            adapter.add(s);
		         } while (cursor.moveToNext());
		     }
			setListAdapter(adapter);
			
			ListView lv = getListView();
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	   if (position == 0) {//create
	        		   NavigActivity.getInstance().wayPointId = -1;
	        	   } else {
	        		   // Undoes the one-row shift of the "create" entry, e.g. list row 3 is cursor
	        		   // row 2.
	        		   cursor.moveToPosition(position-1);
	        		   NavigActivity.getInstance().wayPointId = cursor.getInt(cursor.getColumnIndex("_id"));
	        	   }
	        	   finish();
	           }
	        });
		}
	}
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	/**
	 * Sets up the layout and navigation drawer, wires the new-waypoint button and builds the list
	 * chosen by the "action" extra.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoints);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		// The drawer adapter is given DRAWER_WAYPOINTS; in regatta mode, unless alfaTest is set,
		// DRAWER_INSTRUMENTS is passed to excludeAlso as well.
		final Drawer.DrawerAdapter drawerAdapter = Drawer.getInstance()
				.getAdapter(this,
						new int[] { Drawer.DRAWER_WAYPOINTS });
		if(Utils.isRegatta() && !Utils.alfaTest)
			drawerAdapter.excludeAlso(new int[]{Drawer.DRAWER_INSTRUMENTS});
		
		// Set the adapter for the list view
		mDrawerList.setAdapter(drawerAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The drawer is closed before acting, since most entries also finish this
						// activity.
						mDrawerLayout.closeDrawer(Gravity.LEFT);
						switch (drawerAdapter.getFunction(position)) {
						case Drawer.DRAWER_MENU:
							openOptionsMenu();
							break;
						// Most entries close this activity and let NavigActivity run the same
						// action as its menu item of that id.
						case Drawer.DRAWER_START:
							finish();
							NavigActivity.getInstance().doMenuAction(
									R.id.navig_type_start);
							break;
						case Drawer.DRAWER_NAVIG:
							finish();
							// Outside regatta mode this entry only closes this activity.
							if (Utils.isRegatta())
								NavigActivity.getInstance().doMenuAction(
										R.id.navig_type_best_route);
							break;
						case Drawer.DRAWER_ANGLES:
							finish();
							NavigActivity.getInstance().doMenuAction(
									R.id.navig_type_directions);
							break;
						case Drawer.DRAWER_WIND:
							finish();
							NavigActivity.getInstance().doMenuAction(
									R.id.wind_direction);
							break;
						case Drawer.DRAWER_MAP:
							finish();
							NavigActivity.getInstance().doMenuAction(R.id.map);
							break;
						case Drawer.DRAWER_MARK_WAYPOINT:
                            // The mark entries store a waypoint through Waypoint.newWaypoint with
                            // the given start-line code and leave this activity open.
                            Waypoint.newWaypoint(WaypointsActivity.this, DBConstants.WAYPOINT_START_LINE_NONE);
                            break;
						case Drawer.DRAWER_MARK_START_LEFT:
                            Waypoint.newWaypoint(WaypointsActivity.this, DBConstants.WAYPOINT_START_LINE_LEFT);
                            break;
						case Drawer.DRAWER_MARK_START_RIGHT:
                            Waypoint.newWaypoint(WaypointsActivity.this, DBConstants.WAYPOINT_START_LINE_RIGHT);
                            break;
						case Drawer.DRAWER_BEARING:
							finish();
							NavigActivity.getInstance().doMenuAction(
									R.id.new_bearing);
							break;
						case Drawer.DRAWER_TRIPS:
							finish();
							NavigActivity.getInstance().doMenuAction(
									R.id.trips);
							break;
						case Drawer.DRAWER_INSTRUMENTS:
                            finish();
							Intent intent = new Intent(WaypointsActivity.this, InstrumentsActivity.class);
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
        
        // Opens the chooser of entry methods: coordinates, offset from the start line, or offset
        // from the GPS position.
        Button new_wp_button = (Button) findViewById(R.id.new_wp);
        new_wp_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectWPEntryMode();
			}
		});
        // waypoints list activity
    	int action = getIntent().getExtras().getInt("action");
    	switch (action) {
    	case 0:
    		// The bearing picker has its own "create" row, so the button is hidden there.
    		new_wp_button.setVisibility(View.GONE);
    		wpGetBearing();
    		break;
    	case 2:
    		wpListWaypoint();
    		contextMenuListWP();
    		break;
    	}
        
        // Shown on every start, whichever action was requested.
        Toast toast = Toast.makeText(this, getString(R.string.press_to_activate_deactivate)+"\n\n"+getString(R.string.long_press_for_other_functions), Toast.LENGTH_SHORT);
		toast.show();
    }
	/**
	 * Releases the shared cursor, following the same stop-managing-then-close order as the rebuild
	 * paths.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopManagingCursor(cursor);
    	cursor.close();
	}
	
	/**
	 * Adds the options items from wp_menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.wp_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    // Closing this activity returns to the screen below it.
	    case R.id.navigate:
	        finish();
	        return true;
	    case R.id.map:
	        finish();
		    // Opens the map without coordinate extras, unlike the context menu's show_on_map.
		    Intent intent = new Intent(this, Map_Activity.class);
		    startActivity(intent);
	        return true;
	    case R.id.new_waypoint:
	    	selectWPEntryMode();
	        return true;
	    default:
	        return false;
	    }
	}
	
	
	/**
	 * Opens the coordinate editor for the selected waypoint in degrees/minutes/seconds, filled
	 * from the cached latitude/longitude.
	 */
	void showWP() {
    	waypointMode = WAYPOINT_MODE_3_FIELDS;
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    dialogLayout = inflater.inflate(R.layout.insert_wp,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);
		alertDialog = builder.create();
		// force true fills the fields from the coordinates cached by onCreateContextMenu.
		initWP(true);
		
		Button ok_button = (Button) dialogLayout.findViewById(R.id.ok_wp_button);
		Button format_button = (Button) dialogLayout.findViewById(R.id.format_wp_button);
		Button gps_button = (Button) dialogLayout.findViewById(R.id.gps_wp_button);
		
	    ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// getWP stores valid input into latitude/longitude; the float values are then
				// saved over the row with selectedItemId and the list is rebuilt.
				if (getWP()) {
					Waypoint.saveWaypoint((float)latitude, (float)longitude, selectedItemId);
					wpListWaypoint();
					// Moving a start-line end changes the line, so it is rebuilt when the edited
					// waypoint holds either side.
					if (startLineType != 0) {
						NavigActivity.getInstance().setStartLine();
						Toast toast = Toast.makeText(list, getString(R.string.start_line_defined), Toast.LENGTH_LONG);
						toast.show();
					}
					alertDialog.cancel();
				}
			}
		});
	    
	    format_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				formatWP();
			}
		});

	    gps_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				gpsWP();
			}
		});
	    
		alertDialog.show();
	}

	/**
	 * Opens the coordinate editor for a new waypoint after NavigActivity's two limit checks; each
	 * failed check shows its limit in a toast and opens no dialog.
	 */
	void newWP() {
    	waypointMode = WAYPOINT_MODE_3_FIELDS;
    	
    	if(!NavigActivity.getInstance().checkLicLimits()) {
    		Toast toast = Toast.makeText(this, getString(R.string.max_waypoint_reached_1) + " ("+30+") " + 
    		getString(R.string.max_waypoint_reached_2), Toast.LENGTH_LONG);
			toast.show();
		}
		else if(!NavigActivity.getInstance().checkLicLimits2()) {
			Toast toast = Toast.makeText(this, getString(R.string.max_stored_waypoint_reached_1) + " ("+5+") " + 
			getString(R.string.max_stored_waypoint_reached_2), Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			dialogLayout = inflater.inflate(R.layout.insert_wp,null);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(dialogLayout);
	    	alertDialog = builder.create();
	    	selectedItemName = getString(R.string.new_waypoint);
	    	// Prefills the GPS position when there is a fix; without one getGpsWP shows a toast
	    	// and initWP(false) leaves the fields unfilled.
	    	initWP(getGpsWP());
	    	
	    	Button ok_button = (Button) dialogLayout.findViewById(R.id.ok_wp_button);
	    	Button format_button = (Button) dialogLayout.findViewById(R.id.format_wp_button);
	    	Button gps_button = (Button) dialogLayout.findViewById(R.id.gps_wp_button);
	    	
	        ok_button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View arg0) {
	    			if (getWP()) {
	    				// Inserted only after getWP accepted the input, so it uses the parsed
	    				// values.
	    				Waypoint.newWaypoint((float)latitude, (float)longitude);
	    				wpListWaypoint();
	    				alertDialog.cancel();
	    			}
	    		}
	    	});
	        
	        format_button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View arg0) {
	    			formatWP();
	    		}
	    	});

	        gps_button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View arg0) {
	    			gpsWP();
	    		}
	    	});
			
	    	alertDialog.show();
		}
	}
	
	/**
	 * Creates a waypoint at an entered direction and distance from the midpoint of the start line,
	 * given its two end locations.
	 */
	void newWPByStartLine(final ArrayList<Location> startLine) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.new_wp_sl,null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(dialogLayout);
    	alertDialog = builder.create();
    	selectedItemName = getString(R.string.new_waypoint);
    	
    	Button ok_button = (Button) dialogLayout.findViewById(R.id.new_wp_sl_ok);
    	final EditText distanceET = (EditText) dialogLayout.findViewById(R.id.new_wp_sl_distance);
    	final EditText directionET = (EditText) dialogLayout.findViewById(R.id.new_wp_sl_direction);
    	
        ok_button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// The midpoint is the plain average of each coordinate, e.g. (45.000, 9.000) and
    			// (45.002, 9.004) give (45.001, 9.002).
    			double latitude = (startLine.get(0).getLatitude() + startLine.get(1).getLatitude())/2;
    			double longitude = (startLine.get(0).getLongitude() + startLine.get(1).getLongitude())/2;
    			Location start=new Location("");
    			start.setLatitude(latitude);
    			start.setLongitude(longitude);
    			double bearing = 0, distance = 0;
    			try {
    				// Both fields must parse as numbers; a blank or non-numeric entry shows a
    				// toast and keeps the dialog open for correction.
    				bearing = Double.parseDouble(directionET.getText().toString());
    				distance = Double.parseDouble(distanceET.getText().toString());
    			} catch (NumberFormatException e) {
    				Toast.makeText(list, list.getResources().getString(R.string.invalid_entry), Toast.LENGTH_LONG).show();
    				return;
    			}
    			// Calc.findByDistanceAndDirection projects from the midpoint with the parsed
    			// direction and distance; the result is stored as floats and the list rebuilt.
    			Location res = Calc.findByDistanceAndDirection(start, bearing, distance);
    			Waypoint.newWaypoint((float)res.getLatitude(), (float)res.getLongitude());
    			wpListWaypoint();
    			alertDialog.cancel();
    		}
    	});
        
        alertDialog.show();
	}
	
	/**
	 * Creates a waypoint at an entered direction and distance from latitude/longitude: the GPS
	 * position when usegps is true, otherwise the coordinates cached from the long-pressed
	 * waypoint.
	 */
	void newWPFromHere(boolean usegps) {
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.new_wp_sl,null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(dialogLayout);
    	alertDialog = builder.create();
    	selectedItemName = getString(R.string.new_waypoint);
    	
    	Button ok_button = (Button) dialogLayout.findViewById(R.id.new_wp_sl_ok);
    	Button gps_button = (Button) dialogLayout.findViewById(R.id.new_wp_sl_gps);
    	// The GPS refresh button only makes sense when the origin is the GPS position.
    	if (usegps)
    		gps_button.setVisibility(View.VISIBLE);
    	else
    		gps_button.setVisibility(View.GONE);
    	final EditText distanceET = (EditText) dialogLayout.findViewById(R.id.new_wp_sl_distance);
    	final EditText directionET = (EditText) dialogLayout.findViewById(R.id.new_wp_sl_direction);
    	
    	if (usegps) {
    		// Without a GPS fix the dialog is dropped before it is shown, after getGpsWP's toast.
    		if (!getGpsWP()) {
    			alertDialog.cancel();
    			return;
    		}
	        gps_button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View arg0) {
	    			// A refresh re-reads the fix into latitude/longitude; losing the fix closes
	    			// the dialog.
	    			if (!getGpsWP()) {
	    				alertDialog.cancel();
	    			}
	    		}
	    	});
    	}
        ok_button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {    			
    			/* new from here*/
    			Location start=new Location("");
    			start.setLatitude(latitude);
    			start.setLongitude(longitude);
    			double bearing = 0, distance = 0;
    			try {
    				bearing = Double.parseDouble(directionET.getText().toString());
    				distance = Double.parseDouble(distanceET.getText().toString());
    			} catch (NumberFormatException e) {
    				Toast.makeText(list, list.getResources().getString(R.string.invalid_entry), Toast.LENGTH_LONG).show();
    				return;
    			}
    			Location res = Calc.findByDistanceAndDirection(start, bearing, distance);
    			Waypoint.newWaypoint((float)res.getLatitude(), (float)res.getLongitude());
    			wpListWaypoint();
    			alertDialog.cancel();
    		}
    	});
        
        alertDialog.show();
	}
	
	/**
	 * Offers three ways to create a waypoint: typed coordinates (newWP), an offset from the
	 * start-line midpoint, or an offset from the current GPS position.
	 */
	void selectWPEntryMode() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    dialogLayout = inflater.inflate(R.layout.new_wp,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);
		alertDialog = builder.create();
		
		Button xy_button = (Button) dialogLayout.findViewById(R.id.new_wp_xy);
		// Latitude and longitude labels go on separate lines of the button.
		xy_button.setText(getResources().getString(R.string.latitude_)+"\n"+getResources().getString(R.string.longitude_));
		
		Button da_button_start_line = (Button) dialogLayout.findViewById(R.id.new_wp_angle_dist_start_line);
		da_button_start_line.setText(getResources().getString(R.string.distance_and_direction_from)+" "+getResources().getString(R.string.start_line));
		
		Button da_button_current = (Button) dialogLayout.findViewById(R.id.new_wp_angle_dist_current);
		da_button_current.setText(getResources().getString(R.string.distance_and_direction_from)+" "+getResources().getString(R.string.current_position));
		
		xy_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				alertDialog.dismiss();
				newWP();
			}
		});
		
		da_button_start_line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A null result means no start line exists, so only a toast is shown.
				final ArrayList<Location> startLine = NavigActivity.getInstance().getStartLineWP();
				if (startLine == null) {
					Toast.makeText(list, list.getResources().getString(R.string.no_start_line_defined), Toast.LENGTH_LONG).show();
					alertDialog.dismiss();
				} else {
					alertDialog.dismiss();
					newWPByStartLine(startLine);
				}
			}
		});
		
		da_button_current.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				alertDialog.dismiss();
				newWPFromHere(true);
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Shared error toast for rejected coordinate or offset input.
	 */
	void invalidInput() {
		Toast toast = Toast.makeText(this, getString(R.string.invalid_entry), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Returns false with a toast when there is no GPS fix; otherwise copies the boat position into
	 * latitude/longitude, which callers then show or use as an origin.
	 */
	public boolean getGpsWP() {
		boolean ret = true;
		if(!NavigActivity.getInstance().instrument.getGpsStatus()) {
			Toast toast = Toast.makeText(this, getString(R.string.no_gps_position), Toast.LENGTH_SHORT);
			toast.show();
			ret = false;
		}
		else {
			latitude = NavigActivity.getInstance().instrument.getBoatLocation().getLatitude();
			longitude = NavigActivity.getInstance().instrument.getBoatLocation().getLongitude();
		}
		return ret;
	}
	
	/**
	 * Shows only the fields of the current waypointMode; when force is true it also writes
	 * latitude/longitude into them, otherwise the fields keep whatever text they had.
	 */
	public void initWP(boolean force) {
		EditText latitude_gradi = (EditText) dialogLayout.findViewById(R.id.latitude_gradi);
		EditText latitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_gradi_1);
		EditText latitude_primi = (EditText) dialogLayout.findViewById(R.id.latitude_primi);
		EditText latitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_primi_1);
		EditText latitude_secondi = (EditText) dialogLayout.findViewById(R.id.latitude_secondi);
		EditText longitude_gradi = (EditText) dialogLayout.findViewById(R.id.longitude_gradi);
		EditText longitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_gradi_1);
		EditText longitude_primi = (EditText) dialogLayout.findViewById(R.id.longitude_primi);
		EditText longitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_primi_1);
		EditText longitude_secondi = (EditText) dialogLayout.findViewById(R.id.longitude_secondi);
		
		TextView longitude_primi_post = (TextView) dialogLayout.findViewById(R.id.longitude_primi_post);
		TextView longitude_secondi_post = (TextView) dialogLayout.findViewById(R.id.longitude_secondi_post);
		TextView latitude_primi_post = (TextView) dialogLayout.findViewById(R.id.latitude_primi_post);
		TextView latitude_secondi_post = (TextView) dialogLayout.findViewById(R.id.latitude_secondi_post);
		
		TextView wp_name = (TextView) dialogLayout.findViewById(R.id.wp_name);
		wp_name.setText(selectedItemName);
		
		Button format_wp_button = (Button) dialogLayout.findViewById(R.id.format_wp_button);
		
		if (waypointMode == WAYPOINT_MODE_DECIMAL) {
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
			// Each label names the format formatWP switches to next: decimal mode shows the
			// degrees-and-decimal-minutes label, that mode shows the DMS label, and DMS shows the
			// decimal label.
			format_wp_button.setText("-\u00b0-.-'");
		} else if (waypointMode == WAYPOINT_MODE_DECIMAL_PRIMI) {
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
			format_wp_button.setText("-\u00b0-'-\"");
		} else {
			longitude_primi_post.setVisibility(View.VISIBLE);
			longitude_secondi_post.setVisibility(View.VISIBLE);
			latitude_secondi_post.setVisibility(View.VISIBLE);
			latitude_primi_post.setVisibility(View.VISIBLE);
			latitude_primi_post.setVisibility(View.VISIBLE);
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
			format_wp_button.setText("-.-\u00b0");
		}
		
		// Hidden fields of other formats are not touched, so they may still hold older text.
		if(force) {
			if (waypointMode == WAYPOINT_MODE_3_FIELDS) {
				// The sign is removed before splitting and written only on the degrees field; e.g.
				// -45.5125 gives "-45", 30 and 45, since 0.5125*60 = 30.75 and 0.75*60 = 45.
				double tla = latitude;
				int lsign = 1; //Latitude sign
				if (tla < 0) {
					tla = - tla;
					lsign = -1;
				}
				int ila = (int) tla;
				// The sign is added as text so a value like -0.5 shows as "-0" and 30; writing the
				// int alone would lose the sign when the whole degrees are 0.
				latitude_gradi.setText((lsign < 0 ? "-" : "") + ila);
				tla = (tla - ila) * 60.0;
				int ilp = (int)tla;
				latitude_primi.setText(ilp+"");
				tla = (tla - ilp) * 60.0;
				
				DecimalFormat myFormatter = new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				// Seconds show at most three decimals, so the display may round off the stored
				// value.
				myFormatter.applyPattern("#.###");
				latitude_secondi.setText(myFormatter.format(tla));
				
				double tlo = longitude;
				int losign = 1; //longitude sign
				if (tlo < 0) {
					tlo = - tlo;
					losign = -1;
				}
				int ilo = (int) tlo;
				longitude_gradi.setText((losign < 0 ? "-" : "") + ilo);
				tlo = (tlo - ilo) * 60.0;
				ilp = (int)tlo;
				longitude_primi.setText(ilp+"");
				tlo = (tlo - ilp) * 60.0;
				longitude_secondi.setText(myFormatter.format(tlo));
			} else if (waypointMode == WAYPOINT_MODE_DECIMAL) {
				DecimalFormat myFormatter = new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				// Decimal degrees keep up to six decimals, matching the list display.
				myFormatter.applyPattern("#.######");
				latitude_gradi_1.setText(myFormatter.format(latitude));
				longitude_gradi_1.setText(myFormatter.format(longitude));
			} else {
				double tla = latitude;
				int lsign = 1; //Latitude sign
				if (tla < 0) {
					tla = - tla;
					lsign = -1;
				}
				DecimalFormat myFormatter = new DecimalFormat();
				DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
				sym.setDecimalSeparator('.');
				myFormatter.setDecimalFormatSymbols(sym);
				myFormatter.applyPattern("#.######");
				// Whole degrees plus decimal minutes; e.g. 9.1875 gives "9" and 11.25, since
				// 0.1875*60 = 11.25.
				int ila = (int) tla;
				latitude_gradi.setText((lsign < 0 ? "-" : "") + ila);
				tla = (tla - ila) * 60.0;
				latitude_primi_1.setText(myFormatter.format(tla));
				
				double tlo = longitude;
				int losign = 1; //longitude sign
				if (tlo < 0) {
					tlo = - tlo;
					losign = -1;
				}
				int ilo = (int) tlo;
				longitude_gradi.setText((losign < 0 ? "-" : "") + ilo);
				tlo = (tlo - ilo) * 60.0;
				longitude_primi_1.setText(myFormatter.format(tlo));
			}
		}
	}
	
    /**
     * Refills the fields from the GPS fix; without a fix the fields stay as they are.
     */
    public void gpsWP() {
		initWP(getGpsWP());
	}
    
	/**
	 * Parses the current fields before switching so the same point reappears in the next format;
	 * if parsing fails the new fields are not refilled and latitude/longitude keep their earlier
	 * values.
	 */
	public void formatWP() {
		boolean got_it = getWP();
		// Cycles 0 to 1 to 2 and back to 0.
		waypointMode = (waypointMode+1)%3;
		initWP(got_it);
	}
	
	public void insertWP(View v) {
    	
	}
	
	/**
	 * Blank means 0; any other text that is not an integer, e.g. "12.5" or "-", throws
	 * NumberFormatException, which getWP handles.
	 */
	int parseIntOr0(EditText et) {
		String s = et.getText().toString();
		return s.length() == 0 ? 0: Integer.parseInt(s);
	}
	
	/**
	 * Blank means 0; other unparsable text throws NumberFormatException to the caller.
	 */
	float parseFloatOr0(EditText et) {
		String s = et.getText().toString();
		return s.length() == 0 ? 0: Float.parseFloat(s);
	}
	
	/**
	 * Parses the fields of the current format, checks ranges, and only on success overwrites
	 * latitude/longitude and returns true; every failure shows the invalid-entry toast and returns
	 * false.
	 */
	public boolean getWP() {
		double lat;
		double lon;		
		
		EditText latitude_gradi = (EditText) dialogLayout.findViewById(R.id.latitude_gradi);
		EditText latitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_gradi_1);
		EditText latitude_primi = (EditText) dialogLayout.findViewById(R.id.latitude_primi);
		EditText latitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.latitude_primi_1);
		EditText latitude_secondi = (EditText) dialogLayout.findViewById(R.id.latitude_secondi);
		EditText longitude_gradi = (EditText) dialogLayout.findViewById(R.id.longitude_gradi);
		EditText longitude_gradi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_gradi_1);
		EditText longitude_primi = (EditText) dialogLayout.findViewById(R.id.longitude_primi);
		EditText longitude_primi_1 = (EditText) dialogLayout.findViewById(R.id.longitude_primi_1);
		EditText longitude_secondi = (EditText) dialogLayout.findViewById(R.id.longitude_secondi);
		
		if (waypointMode == WAYPOINT_MODE_3_FIELDS) {
			int lat_gradi, lat_primi, lon_gradi, lon_primi ;
			float lat_secondi, lon_secondi;
			try {
				lat_gradi = parseIntOr0(latitude_gradi);
				lat_primi = parseIntOr0(latitude_primi);
				lat_secondi = parseFloatOr0(latitude_secondi);
				lon_gradi = parseIntOr0(longitude_gradi);
				lon_primi = parseIntOr0(longitude_primi);
				lon_secondi = parseFloatOr0(longitude_secondi);
			}
			catch (NumberFormatException e) {
				invalidInput();
				return false;
			}
			
			// Each part is checked on its own: degrees within ±90 or ±180, minutes and seconds at
			// least 0 and below 60.
			if(lon_gradi < -180 || lon_gradi > 180 ||
					lat_gradi < -90 || lat_gradi > 90 ||
					lat_primi < 0 || lat_primi >= 60 ||
					lon_primi < 0 || lon_primi >= 60 ||
					lat_secondi < 0 || lat_secondi >= 60 ||
					lon_secondi < 0 || lon_secondi >= 60) {
				invalidInput();
				return false;
			}
			
			// The sign is read from the text because "-0" parses as 0; e.g. "-0", 30, 0 gives 0 -
			// 0.5 = -0.5, and "-45", 30, 45 gives -45.5125.
			if (longitude_gradi.getText().toString().startsWith("-")) {
				lon = lon_gradi - lon_primi / 60.0 - lon_secondi / 3600.0;
			} else {
				lon = lon_gradi + lon_primi / 60.0 + lon_secondi / 3600.0;
			}
			if (latitude_gradi.getText().toString().startsWith("-")) {
				lat = lat_gradi - lat_primi / 60.0 - lat_secondi / 3600.0;
			} else {
				lat = lat_gradi + lat_primi / 60.0 + lat_secondi / 3600.0;
			}
			// The combined value is checked again, since 90 degrees 30 minutes passes the part
			// checks but gives 90.5.
			if(lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
				invalidInput();
				return false;
			}
				
		} else if (waypointMode == WAYPOINT_MODE_DECIMAL) {
			try {  			    		       		
				// Here Double.parseDouble is used directly, so a blank field is rejected instead
				// of read as 0.
				lat = Double.parseDouble(latitude_gradi_1.getText().toString());
				lon = Double.parseDouble(longitude_gradi_1.getText().toString());
			}
			catch (NumberFormatException e) {  				
				invalidInput();		    		      				    
				return false;		    		      
			}
			if(lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
				invalidInput();
				return false;
			}
		} else {
			int lat_gradi, lon_gradi;
			double lat_primi_1, lon_primi_1;
			try {
				// Degrees may be blank (read as 0), but decimal minutes go through
				// Double.parseDouble, so they must be filled in.
				lat_gradi = parseIntOr0(latitude_gradi);
				parseIntOr0(latitude_primi);
				lon_gradi = parseIntOr0(longitude_gradi);
				parseIntOr0(longitude_primi);
				lat_primi_1 = Double.parseDouble(latitude_primi_1.getText().toString());
				lon_primi_1 = Double.parseDouble(longitude_primi_1.getText().toString());
			}
			catch (NumberFormatException e) {
				invalidInput();
				return false;
			}
			
			if(lon_gradi < -180 || lon_gradi > 180 ||
					lat_gradi < -90 || lat_gradi > 90 ||
					lat_primi_1 < 0 || lat_primi_1 >= 60 ||
					lon_primi_1 < 0 || lon_primi_1 >= 60) {
				invalidInput();
				return false;
			}
			
			// Same text-based sign rule as DMS, e.g. "-0" and 30.5 gives -0.508333.
			if (longitude_gradi.getText().toString().startsWith("-")) {
				lon = lon_gradi - lon_primi_1 / 60.0;
			} else {
				lon = lon_gradi + lon_primi_1 / 60.0;
			}
			if (latitude_gradi.getText().toString().startsWith("-")) {
				lat = lat_gradi - lat_primi_1 / 60.0;
			} else {
				lat = lat_gradi + lat_primi_1 / 60.0;
			}
			if(lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
				invalidInput();
				return false;
			}
		}
		
		// Reached only when every check passed, so rejected input never changes the shared
		// coordinates.
		latitude = lat;
		longitude = lon;

		return true;
	}
}
