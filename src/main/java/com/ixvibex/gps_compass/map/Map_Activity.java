/*
 * Shows a Google map with the stored waypoints, bearings, start line and trip legs, plus the boat
 * and the device's own location. onCreate builds the side drawer, the waypoint overlay, the map
 * view and the location overlays. onResume publishes the instance, registers for navigation data
 * and rebuilds every overlay from the database through redrawMapOverlays; onPause undoes the
 * registration. The map type and the follow-my-location mode live in NavigActivity's static
 * mapType and mapMode, so menu toggles here persist across screens. True wind direction from
 * NavSource is pushed into the trip-leg overlays at most once per second.
 */
package com.ixvibex.gps_compass.map;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.drawer.Drawer;
import com.ixvibex.gps_compass.instruments.InstrumentsActivity;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass.waypoints.WaypointDlg;
import com.ixvibex.gps_compass.waypoints.WaypointsActivity;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class Map_Activity extends MapActivity implements NavListener {

    static Location target_location = new Location("");
    
    private MapController controller; 
    /**
     * Static so helpers can reach it; it is set only in initMapView, so every redraw helper needs
     * onCreate to have run first.
     */
    static MapView map;
    
    private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
    /**
     * Created in onCreate; onResume and onPause call into it directly, so they depend on that
     * creation having happened.
     */
    static RegataMyLocationOverlay myLocationOverlay = null;
    
    /**
     * A pending centre point that onResume animates to once and then clears.
     */
    static GeoPoint animateToGeoPoint = null;
    static boolean draw_placemark = false;
    
    MapItemizedOverlay itemizedoverlay;
    
	/**
	 * Non-null only between onResume and onPause, so callers of getInstance must handle null while
	 * the screen is not in the foreground.
	 */
	static Map_Activity instance;

    static Map_Activity getInstance() { return instance; }

    // create a waypoint at the current boat position
    void newWaypoint(int startLineType) {
    	if (!NavigActivity.getInstance().instrument.getGpsStatus()) {
    		Toast toast = Toast.makeText(this, getString(R.string.no_gps_position), Toast.LENGTH_SHORT);
    		toast.show();
    	} else {
    		double latitude = NavigActivity.getInstance().instrument.getBoatLocation().getLatitude();
    		double longitude = NavigActivity.getInstance().instrument.getBoatLocation().getLongitude();
    		WaypointDlg waypointDlg;
    		if (startLineType != 0)
    			waypointDlg = new WaypointDlg(NavigActivity.getInstance(), this, latitude, longitude, startLineType);
    		else
    			waypointDlg = new WaypointDlg(NavigActivity.getInstance(), this, latitude, longitude);
    		waypointDlg.dlg();
    	}
    }
	
    Location higerTargetLoc = new Location("");
    /**
     * Time in milliseconds of the last wind direction forwarded to the trip legs; 0 makes the
     * first reading pass the throttle.
     */
    long lastTime = 0;
    
	@Override
    public void onPause() {
        super.onPause();
        // Unregistering and clearing instance stop wind callbacks and getInstance from reaching a
        // screen that is no longer shown.
        NavSource.getInstance().removeListener(this);
        instance = null;
        // Turns off compass and location updates while hidden; onResume turns them back on.
        myLocationOverlay.disableCompass();
        myLocationOverlay.disableMyLocation();
    }   
	// ************************************************
	// main Activity creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        
	    mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

    	mDrawerList = (ListView) this.findViewById(R.id.left_drawer);

    	// prepare the adapter for waypoint drawer menu
    	final Drawer.DrawerAdapter drawerAdapter = Drawer.getInstance().getAdapter(this,
    	    	new int[] {Drawer.DRAWER_MAP});
    	// The map is always hidden from this drawer; instruments are also hidden in regatta
    	// builds unless alfaTest is set.
    	if( Utils.isRegatta() && !Utils.alfaTest )
    		drawerAdapter.excludeAlso( new int[] {Drawer.DRAWER_INSTRUMENTS});

    	// Set the adapter for the list view
    	mDrawerList.setAdapter(drawerAdapter);
    	// Set the list's click listener
    	mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
    		
            @Override
		    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		        // The drawer closes for every item, including the ones that finish this screen.
		        mDrawerLayout.closeDrawer(Gravity.LEFT);
			    // The three marks create a waypoint, a left or a right start-line end and stay on the map.
			    // The other functions close this screen and hand the action to NavigActivity.
			    switch( drawerAdapter.getFunction(position) ) {
	    	    case Drawer.DRAWER_MENU:
	    	        openOptionsMenu();
	    	        break;
	    	    case Drawer.DRAWER_INSTRUMENTS:
	    	        finish();
	    	    	Intent intent_ins = new Intent( Map_Activity.this, InstrumentsActivity.class);
	            	startActivity(intent_ins);
	            	break;
	            case Drawer.DRAWER_ANGLES:
	            	finish();
	                NavigActivity.getInstance().doMenuAction(R.id.navig_type_directions);
	        	    break;
	            case Drawer.DRAWER_START:
	            	finish();
	                NavigActivity.getInstance().doMenuAction(R.id.navig_type_start);
	            	break;
	            case Drawer.DRAWER_NAVIG:
	            	// In non-regatta builds this item only closes the map.
	            	finish();
	            	if (Utils.isRegatta())
	            		NavigActivity.getInstance().doMenuAction(R.id.navig_type_best_route);
		           	break;
	            case Drawer.DRAWER_TRIPS:
	            	finish();
	                NavigActivity.getInstance().doMenuAction(R.id.trips);
		            break;
	            case Drawer.DRAWER_WAYPOINTS:
	            	finish();
	                NavigActivity.getInstance().doMenuAction(R.id.waypoints);
	            	break;
	            case Drawer.DRAWER_BEARING:
	            	finish();
	                NavigActivity.getInstance().doMenuAction(R.id.new_bearing);
	            	break;
	            case Drawer.DRAWER_MARK_WAYPOINT:
	            	// The overlays are rebuilt from the database right after the call, so a mark
	            	// that has already been stored shows without leaving the screen.
	            	Waypoint.newWaypoint(Map_Activity.this, DBConstants.WAYPOINT_START_LINE_NONE);
	                redrawMapOverlays();
	            	break;
	            case Drawer.DRAWER_MARK_START_LEFT:
	            	Waypoint.newWaypoint(Map_Activity.this, DBConstants.WAYPOINT_START_LINE_LEFT);
	                redrawMapOverlays();
	            	break;
	            case Drawer.DRAWER_MARK_START_RIGHT:
	            	Waypoint.newWaypoint(Map_Activity.this, DBConstants.WAYPOINT_START_LINE_RIGHT);
	                redrawMapOverlays();
	            	break;
	            case Drawer.DRAWER_WIND:
	            	finish();
	            	NavigActivity.getInstance().doMenuAction(R.id.wind_direction);
	            	break;
			    }
		    }
	    });
    	
        // waypoints overlay
		itemizedoverlay = new MapItemizedOverlay(new MapWaypoint(NavigActivity.getInstance()));
		itemizedoverlay.mActivity = this;

        initMapView();

        // When the intent carries coordinates, the map centres on them in microdegrees, e.g. 45.5
        // becomes 45500000. Without extras, getExtras returns null, the exception is swallowed and
        // mapMode is left unchanged. A bundle that lacks these keys yields 0.0 for each.
        try {
        	Bundle extras = getIntent().getExtras(); 
            Double lat = extras.getDouble("latitude");
            Double lon = extras.getDouble("longitude");
            // Set before configureMyLocation below, so location tracking stays off and a first fix
            // does not pull the map away from the requested point.
            NavigActivity.mapMode = 1;
        	controller.animateTo(new GeoPoint(
        			(int) (lat * 1E6), 
        			(int) (lon * 1E6)));
        } catch (Exception e) { /* null bundle etc... */ }
        
    	// Built after the mapMode decision because configureMyLocation reads it.
    	myLocationOverlay = new RegataMyLocationOverlay(this, map);
    	configureMyLocation();
    	//draw permanent layer objects (boat, compass, etc.)
        locationOverlay = new LocationOverlay(this);
        locationOverlay.map = this;
        List<Overlay> listOfOverlays = map.getOverlays();
        listOfOverlays.add(locationOverlay);
    }

    /**
     * Required by MapActivity; this screen reports that it shows no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        instance = this;

        // Rebuilding on every resume picks up waypoints, bearings and trips changed in other
        // screens.
        redrawMapOverlays();
        NavSource.getInstance().addListener(this);
        myLocationOverlay.enableCompass();
        // Location tracking runs only in mapMode 0, the follow-my-location mode.
        if (NavigActivity.mapMode == 0)
        	myLocationOverlay.enableMyLocation();
    	        
        // The pending point is used once and cleared; draw_placemark is only reset here.
        if(animateToGeoPoint != null) {
        	controller.animateTo(animateToGeoPoint);
        	if(draw_placemark) {
         		draw_placemark = false;
        	}
        	animateToGeoPoint = null;
        }
        
    }

    
    /**
     * Re-fetches the MapView and controller and applies mapType: 1 shows satellite imagery, any
     * other value the street map. It runs on create and after each type toggle.
     */
    private void initMapView() {
        map = (MapView) findViewById(R.id.cat_map);
        controller = map.getController();
       
        if (NavigActivity.mapType == 1) {
			map.setSatellite(true);
			map.setStreetView(false);
		} else {
			map.setSatellite(false);
			map.setStreetView(true);
		}
        map.setBuiltInZoomControls(true);
    } 
    
    // my location overlay configuration
    private void configureMyLocation() {
    	
        myLocationOverlay.enableCompass();

        if (NavigActivity.mapMode == 0) {
	        myLocationOverlay.enableMyLocation();
	        myLocationOverlay.runOnFirstFix(new Runnable() {
		        public void run() {
		        	GeoPoint gp = myLocationOverlay.getMyLocation();
		        	// getMyLocation can still be null, so the map is only moved when a point
		        	// exists.
		        	if (gp != null) {
		        		controller.animateTo(gp);
		        	}
		        }
	        });
        } else {
        	myLocationOverlay.disableMyLocation();
        }
    }
    // ***********************************************************
    // options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.map_menu, menu);
        
        return true;
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       super.onPrepareOptionsMenu(menu);

        // Adjust items to display modus
        MenuItem mt = menu.findItem(R.id.type);
        mt.setTitle(NavigActivity.mapType == 0 ? getString(R.string.satellite) : getString(R.string.map));
        
        MenuItem mi = menu.findItem(R.id.mode);
        mi.setTitle((NavigActivity.mapMode == 0 ? getString(R.string.hide_my_location): getString(R.string.show_my_location)));
                      
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The waypoints and navigate cases fall through to the final return true. Mode and type
        // return directly, and unknown ids return false, leaving the item unhandled here.
        switch (item.getItemId()) {
	        case R.id.waypoints:
	        {
	        	finish();
	    	    Intent intent_way = new Intent(Map_Activity.this, WaypointsActivity.class);        
	    	    intent_way.putExtra("action", 2);
	    	    startActivity(intent_way);
	    	    break;
	        }
	        case R.id.navigate:
	        {
	        	finish();
	        	break;
	        }
	        case R.id.mode: {
	        	// Any value other than 1 becomes 1 and 1 becomes 0; configureMyLocation then
	        	// applies the new mode at once.
	        	NavigActivity.mapMode = NavigActivity.mapMode == 1 ? 0 : 1;    
	        	configureMyLocation();
	            return true;
	        }
	        case R.id.type: {
	        	// Any value other than 0 becomes 0 and 0 becomes 1; initMapView reapplies the map
	        	// type.
	        	NavigActivity.mapType = NavigActivity.mapType == 0 ? 1 : 0;    
	        	initMapView();        	
	            return true;
	        }
	        default:
            return false;
        }
        return true;
    }
    // ***************************************************
    // ------ WAYPOINT ---------
    //----------------------------------
    
    // redraw all overlay layers
   
    public void redrawMapOverlays() {
    	List<Overlay> listOfOverlays = map.getOverlays();
    	listOfOverlays.clear();
    	itemizedoverlay.clear();
        redraw_waypoints();
        redraw_bearings();
        redraw_start_line();
        redrawTrips();
        // permanent layers: boat, my location, waypoints, scale bar
        listOfOverlays.add(locationOverlay);
        listOfOverlays.add(myLocationOverlay);
        listOfOverlays.add(itemizedoverlay);
        listOfOverlays.add(new ScaleBarOverlay(this));
        map.invalidate();
   }
  
    /**
     * Loads every waypoint whose type is not 2 and adds one marker item each. An empty result
     * leaves moveToFirst false and adds nothing.
     */
    void redraw_waypoints(){

        // redraw waypoints
        Cursor c = NavigActivity.getInstance().dataBase.query("waypoint", 
				new String[] {"_id", "waypoint_latitude", "waypoint_longitude", "waypoint_name"},
				"waypoint_type != 2",
				null, null, null, null);
   		
        
    	if (c.moveToFirst()) {
   		    do { 
	        	double latitude = c.getDouble(c.getColumnIndex("waypoint_latitude"));
	        	double longitude = c.getDouble(c.getColumnIndex("waypoint_longitude"));
	        	String wpName = c.getString(c.getColumnIndex("waypoint_name"));
	        	int wpId = c.getInt(c.getColumnIndex("_id"));

	        	GeoPoint gp;
				// The int cast truncates toward zero, e.g. -12.3456789 gives -12345678.9 and then
				// -12345678 microdegrees.
				gp = new GeoPoint((int) (latitude * 1E6), 
		    			(int) (longitude * 1E6));
				
	        	draw_waypoint(gp, wpId, wpName);
	        
      		} while (c.moveToNext());
    	}
        c.close();
    }
    
    /**
     * Every bearing row becomes its own MapBearing overlay, appended straight to the map's list.
     */
    void redraw_bearings(){

        // redraw bearings
        Cursor c = NavigActivity.getInstance().dataBase.query("bearing", 
				new String[] {"_id", "bearing_latitude", "bearing_longitude", "bearing_bearing"},
				null, null, null, null, null);
        
    	if (c.moveToFirst()) {
   		    do { 
	        	double latitude = c.getDouble(c.getColumnIndex("bearing_latitude"));
	        	double longitude = c.getDouble(c.getColumnIndex("bearing_longitude"));
	        	float bearing = c.getFloat(c.getColumnIndex("bearing_bearing"));

	        	GeoPoint gp;
				gp = new GeoPoint((int) (latitude * 1E6), 
		    			(int) (longitude * 1E6));
				
	        	draw_bearing(gp, bearing);
	        
      		} while (c.moveToNext());
    	}
        c.close();
    }
    
    /**
     * Reads the mark with waypoint_start_line 1 into gp1 and the one with value 2 into gp2. If
     * several rows match, the loop keeps the last row. Either point stays null when no row
     * matches, and StartLine draws whatever is present.
     */
    void redraw_start_line(){
        // redraw start line
    	GeoPoint gp1 = null, gp2 = null;
        Cursor c = NavigActivity.getInstance().dataBase.query("waypoint", 
				new String[] {"waypoint_latitude", "waypoint_longitude", "waypoint_start_line"},
				"waypoint_start_line = 1",
				null, null, null, null);
        
    	if (c.moveToFirst()) {
   		    do { 
	        	double latitude = c.getDouble(c.getColumnIndex("waypoint_latitude"));
	        	double longitude = c.getDouble(c.getColumnIndex("waypoint_longitude"));

				gp1 = new GeoPoint((int) (latitude * 1E6), 
		    			(int) (longitude * 1E6));
      		} while (c.moveToNext());
    	}
        c.close();

        c = NavigActivity.getInstance().dataBase.query("waypoint", 
				new String[] {"waypoint_latitude", "waypoint_longitude", "waypoint_start_line"},
				"waypoint_start_line = 2",
				null, null, null, null);
        
    	if (c.moveToFirst()) {
   		    do { 
	        	double latitude = c.getDouble(c.getColumnIndex("waypoint_latitude"));
	        	double longitude = c.getDouble(c.getColumnIndex("waypoint_longitude"));
	        	
	        	gp2 = new GeoPoint((int) (latitude * 1E6), 
		    			(int) (longitude * 1E6));
			} while (c.moveToNext());
    	}
        
    	c.close();
    
    	draw_start_line(gp1, gp2);
    	       
    }
    
    /**
     * Each trip with n waypoints yields n-1 legs, e.g. 4 waypoints give legs 0, 1 and 2. Trips
     * with 0 or 1 waypoints give none, since the bound is -1 or 0.
     */
    void redrawTrips () {
    	List<Trips.Trip> trips = Trips.getInstance().trips;
    	for(Trips.Trip t: trips)
    		for( int l = 0 ; l < (t.waypoints.size()-1) ; l++) {
    			GeoPoint[] g = t.getTripLegAsGeopoints(l); 
    			drawTripLeg(g[0], g[1]);
    		}
    }
	                                   
    void draw_waypoint(GeoPoint geoPoint, int id, String name) {
        // The database id goes into the item's title as text and the name into its snippet.
        OverlayItem overlayitem = new OverlayItem(geoPoint, "" +id, name);
        itemizedoverlay.addOverlay(overlayitem);
    }
    
    void draw_bearing(GeoPoint geo_point, float bearing) {
    	MapBearing b = new MapBearing(NavigActivity.getInstance());
    	b.geo_point = geo_point;
    	b.bearing = bearing;
    	List<Overlay> listOfOverlays = map.getOverlays();
        listOfOverlays.add(b);
    }
    
    void draw_start_line(GeoPoint geo_point1, GeoPoint geo_point2) {
    	StartLine s = new StartLine(this);
    	
    	s.geo_point1 = geo_point1;
    	s.geo_point2 = geo_point2;
    	
    	List<Overlay> listOfOverlays = map.getOverlays();
        listOfOverlays.add(s);
    }
    
    /**
     * Course and rounded distance are computed once, when the leg is built; only the wind
     * direction changes later, through sendwindDirectionToTripLegs.
     */
    void drawTripLeg(GeoPoint geo_point1, GeoPoint geo_point2) {
    	TripLeg l = new TripLeg();

    	l.geo_point1 = geo_point1;
    	l.geo_point2= geo_point2;
    	
    	l.course = Calc.getCourseBetweenGeoPoints(geo_point1, geo_point2);
    	l.distance = Math.round ( Calc.getDistanceBetweenGeoPoints(geo_point1, geo_point2) );
    	
    	List<Overlay> listOfOverlays = map.getOverlays();
        listOfOverlays.add(l);
    	
    }
    
	LocationOverlay locationOverlay = null;
	
	/**
	 * Updates every TripLeg currently on the map. postInvalidate queues a repaint and can be
	 * called from outside the UI thread. It is skipped when no leg is present.
	 */
	void sendwindDirectionToTripLegs(double val){
		List<Overlay> listOfOverlays = map.getOverlays();
        boolean modified = false;
        for(Overlay o:listOfOverlays){
        	if(o instanceof TripLeg){
        		TripLeg l = (TripLeg)o;
        		l.setWindDirection(val);
        		modified = true;
        	}
         }
        if( modified ) map.postInvalidate();
	}
	
	//*** NavListener ***
	@Override
	public void waterSpeed(double val) {}
	@Override
	public void waypoint(Location loc) {}
	@Override
	public void trueWindSpeed(double val) {}
	@Override
	public void apparentWindSpeed(double val) {}
	@Override
	public void apparentWindAngle(double val) {}
	@Override
    public void currentDrift(double val) {}
    @Override
    public void currentSet(double val) {}
	@Override
	public void headingMagnetic(double val) {}
	@Override
	public void location(Location loc) {}
	@Override
	public void velocityMadeGood(double val) {}
	@Override
	public void velocityMadeGoodToCourse(double val) {}
	@Override
	public void speedOverGround(double val) {}
	@Override
	public void courseOverGround(double val) {}
	@Override
	public void trueWindAngle(double val, boolean ref_sea_surface) {}	
	@Override
	public void trueWindDirection(double val, boolean ref_sea_surface) {
		// forward wind direction to the trip legs at most once per second
		long t = System.currentTimeMillis();
		// Readings arriving within a second of the last forwarded one are dropped, not queued. For
		// example, calls at T, T+400 and T+1100 ms forward only the first and the last.
		if(t -lastTime > 1000){
			sendwindDirectionToTripLegs(val);
			lastTime=t;
		}
		
	}
	@Override
	public void apparentWindDirection(double val) {}
	@Override
	public void courseToDestination(double val) {}
	
}
