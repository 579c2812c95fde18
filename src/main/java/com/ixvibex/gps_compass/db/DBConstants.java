/*
 * Defines the table names, column names and integer codes that DBData uses to build and fill its
 * SQLite schema. It also holds codes for product variants, regatta key states, compass, vision and
 * map modes, and create or update modes. Extending BaseColumns gives every table the same _ID
 * primary key column name. Each column name carries its table's prefix, and each group of int
 * codes holds the values its matching INTEGER column stores.
 */
package com.ixvibex.gps_compass.db;

import android.provider.BaseColumns;

public interface DBConstants extends BaseColumns {
	
	// Nomi delle Tabelle del DB
	String TABLE_CONFIG = "config";
	String TABLE_WAYPOINT = "waypoint";
	String TABLE_BEARING = "bearing";
	String TABLE_MANUAL = "manual";
	String TABLE_TRIP = "trip";

	// waypoint table columns
	String WAYPOINT_NAME = "waypoint_name";
	String WAYPOINT_LATITUDE = "waypoint_latitude";
	String WAYPOINT_LONGITUDE = "waypoint_longitude";
	String WAYPOINT_TYPE = "waypoint_type";
	String WAYPOINT_START_LINE = "waypoint_start_line";
	String WAYPOINT_TRIP = "waypoint_trip";
	String WAYPOINT_TRIP_POSITION = "waypoint_trip_position";
	/**
	 * Codes stored in the WAYPOINT_TYPE column.
	 */
	public final static int WAYPOINT_TYPE_MAP = 0;
	public final static int WAYPOINT_TYPE_BEARING = 1;
	public final static int WAYPOINT_TYPE_BEARING_EMPTY = 2;
	/**
	 * Codes stored in WAYPOINT_START_LINE; waypoints from databases upgraded from before version
	 * 64 get 0, NONE, through that column's default.
	 */
	public final static int WAYPOINT_START_LINE_NONE = 0;
	public final static int WAYPOINT_START_LINE_LEFT = 1;
	public final static int WAYPOINT_START_LINE_RIGHT = 2;
	public final static int WAYPOINT_START_LINE_ANY = 3;
	/**
	 * onCreate writes this into CONFIG_CURRENT_WAYPOINT; an AUTOINCREMENT _ID that SQLite assigns
	 * starts at 1, so -1 matches no assigned waypoint.
	 */
	public final static int NEW_WAYPOINT = -1;

	public final static int ACTION_GET_BEARING = 0;
	public final static int ACTION_LIST_BEARING = 1;
	public final static int ACTION_LIST_WAYPOINT = 2;

	/**
	 * BEARING_WAYPOINT holds the _ID of a waypoint row, and the delete trigger in DBData removes
	 * bearings by matching it.
	 */
	String BEARING_WAYPOINT = "bearing_waypoint";
	String BEARING_LATITUDE = "bearing_latitude";
	String BEARING_LONGITUDE = "bearing_longitude";
	String BEARING_BEARING = "bearing_bearing";

	// regatta version available
	public final static int REGATTA_BASIC = 0;
	/**
	 * DBData.manual compares Utils.appl_type only against REGATTA_BASIC and REGATTA_PRO; every
	 * other value gets the bearing compass manual pages.
	 */
	public final static int REGATTA_PRO = 1;
	public final static int REGATTA_ALL = 4;
	// max number of waypoint in regatta basic version
	public final static int MAX_STORED_WAYPOINTS_REGATTA_BASIC = 5; 
	
	// bearing compass menu option
	public final static int BEARING_COMPASS_BASIC = 2;
	/**
	 * These share one int range with the regatta codes; BEARING_COMPASS_ALL and REGATTA_ALL are
	 * both 4.
	 */
	public final static int BEARING_COMPASS_PRO = 3;
	public final static int BEARING_COMPASS_ALL = 4;
	// max number of waypoint in bearing compass basic version
	public final static int MAX_WAYPOINTS_BERING_COMPASS_BASIC = 30; 

	// status of function keys of regatta version
	public final static int STATUS_NAVIGATE = 0;
	public final static int STATUS_GET_BOA_DIR = 1;
	public final static int STATUS_GET_WIND_DIR = 2;
	public final static int STATUS_GET_BEARING_REFERENCE = 3;
	public final static int STATUS_START = 4;
	/**
	 * onCreate writes this code into CONFIG_MODE as the starting value.
	 */
	public final static int STATUS_BASIC_ANGLES = 6;

	// config table columns
	public final static String CONFIG_CURRENT_WAYPOINT = "config_current_waypoint";
	public final static String CONFIG_CURRENT_ROUTE = "config_current_route";
	public final static String CONFIG_REF_BEARING_GPS = "config_ref_bearing_gps";
	public final static String CONFIG_REF_BEARING_COMPASS = "config_ref_bearing_compass";
	public final static String CONFIG_ASK_SHOW_MANUAL = "config_ask_show_manual";
	public final static String CONFIG_SEND_START = "config_send_start";
	/**
	 * CONFIG_WIND_DIR is declared FLOAT; every other config column is INTEGER.
	 */
	public final static String CONFIG_WIND_DIR = "config_wind_dir";
	public final static String CONFIG_MODE = "config_mode";
	public final static int COMPASS_MODE_MAGNETIC = 0;
	public final static int COMPASS_MODE_GPS = 1;
	public final static int COMPASS_MODE_AUTO = 2;
	public final static int DAY_VISION = 0;
	public final static int NIGHT_VISION = 1;
	// map type
	public final static int MAP_TYPE_MAP = 0;
	public final static int MAP_TYPE_SATELLITE = 1;
	// map mode
	public final static int MAP_MODE_FOLLOW = 0;
	public final static int MAP_MODE_STATIC = 1;

	/**
	 * Columns of the manual table: page number, picture and text values stored as integers, and a
	 * version.
	 */
	public final static String MANUAL_PAGE = "manual_page";
	public final static String MANUAL_PICTURE = "manual_picture";
	public final static String MANUAL_TEXT = "manual_text";
	public final static String MANUAL_VERSION = "manual_version";
	public final static String INFO_SERVER = "http://www.maker.example";
	public final static String INFO_URL = "compass/compass.php";

	/**
	 * Columns of the trip table, whose _ID is a plain INTEGER PRIMARY KEY without AUTOINCREMENT.
	 */
	public final static String TRIP_CURRENT = "trip_current";
	public final static String TRIP_NAME = "trip_name";

	public final static int MODE_CREATE = 0;
	public final static int MODE_UPDATE = 1;
}
