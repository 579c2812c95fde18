/*
 * Instruments screen that adds the shared navigation drawer, hiding its own entry. It routes
 * drawer clicks to actions. Most entries finish this screen and ask the NavigActivity instance to
 * run the matching menu action. The waypoint-marking entries and the menu entry act without
 * leaving.
 */
package com.ixvibex.gps_compass.instruments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navbasic.MainActivity;

public class InstrumentsActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Excludes DRAWER_INSTRUMENTS, so this screen offers no entry that leads back to itself.
	    final Drawer.DrawerAdapter drawerAdapter = Drawer.getInstance().getAdapter(this, new int[] { Drawer.DRAWER_INSTRUMENTS});
	    mDrawerList.setAdapter(drawerAdapter);
	    mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
        		// Closes the drawer before dispatching, whether or not the action leaves the
        		// screen.
        		mDrawerLayout.closeDrawer(Gravity.LEFT);
                // Switches on the function code rather than the raw position, because exclusions
                // shift positions.
                switch(drawerAdapter.getFunction(position)) {
                case Drawer.DRAWER_WIND:
                	finish();
                	NavigActivity.getInstance().doMenuAction(R.id.wind_direction);
                	break;
                    
                case Drawer.DRAWER_NAVIG:
                    finish();
                    // The screen always finishes here, but the best-route action is requested only
                    // when Utils.isRegatta() is true.
                    if(Utils.isRegatta())
                    	NavigActivity.getInstance().doMenuAction(R.id.navig_type_best_route); 
                    break;
                    
                case Drawer.DRAWER_BEARING:
                    finish();
                	NavigActivity.getInstance().doMenuAction(R.id.new_bearing); 
                	break;
                    
                case Drawer.DRAWER_ANGLES:
                    finish();
                    NavigActivity.getInstance().doMenuAction(R.id.navig_type_directions);  
                    break;
                    
                case Drawer.DRAWER_MAP:
                    // Selecting the map runs the map action, then falls into the start case, which
                    // finishes and also requests navig_type_start, in that order.
                    NavigActivity.getInstance().doMenuAction(R.id.map); // ...and no, do not break
                case Drawer.DRAWER_START:
                    finish();
                    NavigActivity.getInstance().doMenuAction(R.id.navig_type_start);
        	        break;
        	        
                case Drawer.DRAWER_MARK_WAYPOINT:
                	// Marking entries create a waypoint from this activity and keep the screen
                	// open; the constant passed sets the start-line role: none, left or right.
                	Waypoint.newWaypoint(InstrumentsActivity.this, DBConstants.WAYPOINT_START_LINE_NONE); 
                	break;
                	
                case Drawer.DRAWER_MARK_START_LEFT:
                	Waypoint.newWaypoint(InstrumentsActivity.this, DBConstants.WAYPOINT_START_LINE_LEFT); 
                	break;
                	
                case Drawer.DRAWER_MARK_START_RIGHT:
                	Waypoint.newWaypoint(InstrumentsActivity.this, DBConstants.WAYPOINT_START_LINE_RIGHT); 
                	break;
                              	
                case Drawer.DRAWER_WAYPOINTS:
                	finish();
                	NavigActivity.getInstance().doMenuAction(R.id.waypoints); 
                	break;
                    
                case Drawer.DRAWER_MENU:
                    // Opens this activity's own options menu instead of finishing.
                    openOptionsMenu();      
        	        break;
        	        
                case Drawer.DRAWER_TRIPS:
                	finish();
                	NavigActivity.getInstance().doMenuAction(R.id.trips); 
                	break;
                }

              }
        });
	  
	}

}
