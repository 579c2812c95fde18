/*
 * Settings screen plus static readers for each stored option. onCreate loads the compass or
 * regatta preference layout according to Utils.appl_type. Outside alfaTest it hides the instrument
 * server category in the regatta layout. onStop pushes changes out: it asks NavigActivity to
 * reread preferences and restarts the navigation source with the current address, port and type,
 * or has the application create one. Each getter reads the default SharedPreferences afresh,
 * falling back to a fixed default when the key is absent.
 */
package com.ixvibex.gps_compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavSource;

public class Prefs extends PreferenceActivity {
	
	/**
	 * Runs whenever the screen is left, so edits take effect at once without the other components
	 * polling for them.
	 */
	@Override
	public void onStop() {
		super.onStop();
		NavigActivity.getInstance().updatePreferences();
		
		NavSource navSource = NavSource.getInstance();
		// With no running source, the application creates one, which also reloads trips from the
		// database.
		if(navSource != null)
			navSource.reStart(Prefs.getInstrumentsServerAddress(this), Prefs.getInstrumentsServerPort(this), Prefs.getInstrumentsServerType(this));
		else 
			((CompassApplication) getApplication()).initializeNavSource();
	}
	
	/**
	 * The two compass application types share one layout; every other type gets the regatta
	 * layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// compass application types use the compass settings
		if (Utils.appl_type == Utils.NAV_COMPASS || 
				Utils.appl_type == Utils.NAV_COMPASS_BASE ) {
			addPreferencesFromResource(R.xml.settings_compass);
		} else {
			addPreferencesFromResource(R.xml.settings_regatta);
			// The category is found by its key and removed, so its three server settings are not
			// shown. The getters then return whatever is stored, or the defaults.
			if(!Utils.alfaTest) {
				PreferenceScreen preferenceScreen = getPreferenceScreen();
				PreferenceCategory category = (PreferenceCategory) findPreference("InstrumentsServer");
				preferenceScreen.removePreference(category);
			}
		}
	}
		
	//
	//   SETTINGS
	//
	//
	
    private static final String OPT_WAYPOINT_ON_TAP = "waypoint_on_tap";
    /**
     * Each option is a key naming a SharedPreferences entry, paired with a _DEF value that is
     * returned when that entry is absent.
     */
    private static final boolean OPT_WAYPOINT_ON_TAP_DEF = true;

    private static final String OPT_DRAW_WINDROSE = "draw_windrose";
    private static final boolean OPT_DRAW_WINDROSE_DEF = true;

    private static final String OPT_BOAT_TO_BEARING = "boat_to_bearing";
    private static final boolean OPT_BOAT_TO_BEARING_DEF = false;

    private static final String OPT_BOAT_TO_NORTH = "boat_to_north";
    private static final boolean OPT_BOAT_TO_NORTH_DEF = false;
    
    private static final String OPT_BOAT_TO_WAYPOINT = "boat_to_waypoint";
    private static final boolean OPT_BOAT_TO_WAYPOINT_DEF = true;
    
    private static final String OPT_SPEED = "speed";
    private static final boolean OPT_SPEED_DEF = true;

    private static final String OPT_SPEED_UM = "speed_um";
    /**
     * Speed unit is kept as text, with "kn" as the default.
     */
    private static final String OPT_SPEED_UM_DEF = "kn";
    
    private static final String OPT_COMPASS_MODE = "compass_mode";
    private static final String OPT_COMPASS_MODE_DEF = "auto";
    
    private static final String OPT_DISPLAY_COLORS = "display_colors";
    private static final String OPT_DISPLAY_COLORS_DEF = "day_vision";
    
    private static final String OPT_TIMER_INITIAL_VALUE = "timer_init";
    /**
     * The timer value is stored as text and parsed to an int when read, so its default is the
     * string "5".
     */
    private static final String OPT_TIMER_INITIAL_VALUE_DEF = "5";
    
    private static final String OPT_NAV_SERVER_TYPE = "InstrumentsServerType";
    private static final String OPT_NAV_SERVER_TYPE_DEF = "none";
    
    private static final String OPT_NAV_SERVER_ADDRESS = "InstrumentsServerAddress";
    private static final String OPT_NAV_SERVER_ADDRESS_DEF = "127.0.0.1";

    private static final String OPT_NAV_SERVER_PORT = "InstrumentsServerPort";
    /**
     * Port is stored as text and parsed when read; the default gives 1234.
     */
    private static final String OPT_NAV_SERVER_PORT_DEF = "1234";    

    /**
     * Each getter builds no cache, so it sees a value as soon as this screen writes it.
     */
    public static boolean getWaypointOnTap(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_WAYPOINT_ON_TAP, OPT_WAYPOINT_ON_TAP_DEF);
    }

    public static boolean getDrawWindrose(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_DRAW_WINDROSE, OPT_DRAW_WINDROSE_DEF);
    }

    public static boolean getBoatToBearing(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_BOAT_TO_BEARING, OPT_BOAT_TO_BEARING_DEF);
    }

    public static boolean getBoatToNorth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_BOAT_TO_NORTH, OPT_BOAT_TO_NORTH_DEF);
    }
    
    public static boolean getBoatToWaypoint(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_BOAT_TO_WAYPOINT, OPT_BOAT_TO_WAYPOINT_DEF);
    }

    public static boolean getSpeed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_SPEED, OPT_SPEED_DEF);
    }
    
    public static String getSpeedUM(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OPT_SPEED_UM, OPT_SPEED_UM_DEF);
    }

    public static String getCompassMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OPT_COMPASS_MODE, OPT_COMPASS_MODE_DEF);
    }
    
    public static String getDisplayColors(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OPT_DISPLAY_COLORS, OPT_DISPLAY_COLORS_DEF);
    }
    
    /**
     * Integer.parseInt throws NumberFormatException if the stored text is not a whole number. An
     * absent entry yields 5.
     */
    public static int getTimerInitialValue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(OPT_TIMER_INITIAL_VALUE, OPT_TIMER_INITIAL_VALUE_DEF));
    }  
    
    /**
     * "none" is the type passed to NavSource when no server type has been chosen.
     */
    public static String getInstrumentsServerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OPT_NAV_SERVER_TYPE, OPT_NAV_SERVER_TYPE_DEF);
    }

    public static String getInstrumentsServerAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OPT_NAV_SERVER_ADDRESS, OPT_NAV_SERVER_ADDRESS_DEF);
    }

    /**
     * Same parsing as the timer: non-numeric text throws NumberFormatException, and an absent
     * entry gives 1234.
     */
    public static int getInstrumentsServerPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(OPT_NAV_SERVER_PORT, OPT_NAV_SERVER_PORT_DEF));
    }
    
}
