/*
 * Application entry point that stores itself as a static instance and loads configuration and
 * database data. It then starts the navigation data source with the stored server settings and
 * loads trips from the database.
 */
package com.ixvibex.gps_compass;

import android.app.Application;

import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.navlistener.NavSource;

public class CompassApplication extends Application {

	static CompassApplication instance;
	
	public static CompassApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		instance = this;
		
		// The variant must be known before DBData picks the manual pages for it.
		Utils.initConfig(this);
		new DBData(this);
		
		initializeNavSource();
	}
	
	/**
	 * Also called by the settings screen when no NavSource instance exists. It reads server
	 * address, port and type from Prefs each time.
	 */
	public void initializeNavSource() {
		NavSource navSource = new NavSource(this, Prefs.getInstrumentsServerAddress(this), Prefs.getInstrumentsServerPort(this), Prefs.getInstrumentsServerType(this));
		
		navSource.start();
		
		Trips t = new Trips(this);
		t.loadFromDB();
	}
}
