/*
 * Collects boat navigation data from the device GPS and from an optional TCP instrument stream,
 * stores each value in a named NavMeasure, and derives wind, current and course figures from them.
 * A background thread reads the stream byte by byte into a Nexus or Nmea183 parser chosen by
 * server type. That parser is given this object as its NavListener, so the overridden callbacks
 * set the raw measures, while GPS fixes set location, speed and course directly. Listeners receive
 * values through sendToListener, which maps each measure name to one listener method. start()
 * begins reading, and stop() or reStart() ends it or switches server.
 */
package com.ixvibex.navlistener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import calc.Vector;

import com.ixvibex.navparser.NavParser;
import com.ixvibex.navparser.Nexus;
import com.ixvibex.navparser.Nmea183;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Acts both as the data hub and as the NavListener handed to its own parser, so parsed values come
 * back through the callbacks below.
 */
public class NavSource implements NavListener {

	/**
	 * Multiplier from metres per second, the unit of Location.getSpeed, to knots: 5 m/s becomes
	 * 9.7192 knots.
	 */
	final static double MS_2_KNTS = 1.94384;
	
	/**
	 * Values for serverType; setServer compares them with equals, so callers must pass these exact
	 * strings.
	 */
	public final static String SERVER_TYPE_NONE = "none";
	public final static String SERVER_TYPE_NEXUS = "nexus";
	public final static String SERVER_TYPE_NMEA_183 = "nmea_183";
	
	String serverAddress;
	int serverPort;
	/**
	 * Set by each constructor call, so getInstance returns the most recently built source.
	 */
	static NavSource instance;
	/**
	 * Every measure in creation order; sendAll walks this list to replay values to a new listener.
	 */
	ArrayList<NavMeasure> measures;
	Context context;
	NavParser parser;
	ArrayList<NavListener> listeners;
	Socket socket;
	NavTCPThread thread;
	/**
	 * Loop flag for the reader thread: stop() clears it and start() sets it before launching a new
	 * thread.
	 */
	boolean go=true;
	String serverType;
	LocationManager locationManager;
	LocationListener locationListener;
	
	int listenerId;
	
	public NavMeasure measSpeedOverGround;
	public NavMeasure measWaterSpeed;
	public NavMeasure measVelocityMadeGood;
	public NavMeasure measVelocityMadeGoodOnCourse;
	public NavMeasure measGroundWindSpeed;
	public NavMeasure measWaypoint;
	public NavMeasure measHeadingMagnetic;
	public NavMeasure measLocation;
	public NavMeasure measCourseOverGround;

	public NavMeasure measTrueWindSpeed;
	public NavMeasure measTrueWindAngle;
	public NavMeasure measTrueWindDirection;
	public NavMeasure measApparentWindSpeed;
	public NavMeasure measApparentWindAngle;
	public NavMeasure measApparentWindDirection;
	public NavMeasure measCurrentDrift;
	public NavMeasure measCurrentSet;
	public NavMeasure measCourseToDestination;
	
	/**
	 * Each derived measure is constructed after the measures in its dependency array, because the
	 * array captures the field values at that moment and a field assigned later would be captured
	 * as null.
	 */
	void initMeasures() {
        measures = new ArrayList<NavMeasure>();

        // The names given here are the keys that sendToListener matches, so renaming one means
        // changing its branch there too.
        measLocation = new NavMeasure(this, "Location", null, measures);
        measures.add(measLocation);

    	measWaypoint = new NavMeasure(this, "Waypoint", null, measures);
    	measures.add(measWaypoint);

        //measCourseToDestination
        measCourseToDestination = new NavMeasure(this, "CTD", new NavMeasure[]{measLocation, measWaypoint}, measures);
        // The calculator is an inner class created with measure.new, so it is bound to that
        // measure; CTD is the bearing in degrees from the current location to the waypoint, from
        // Location.bearingTo.
        measCourseToDestination.setCalculator(measCourseToDestination.new MeasureCalculator() {
			
			@Override
			double calc() {
				return measLocation.getL().bearingTo(measWaypoint.getL());
			}
		});
        measures.add(measCourseToDestination);

    	measWaterSpeed = new NavMeasure(this, "Speed", null, measures);
    	measures.add(measWaterSpeed);
        
    	//SpeedOverGround
    	measSpeedOverGround = new NavMeasure(this, "SOG", null, measures);
    	measures.add(measSpeedOverGround);

    	//CourseOverGround
    	measCourseOverGround = new NavMeasure(this, "COG", null, measures);
    	measures.add(measCourseOverGround);

        //apparentWindSpeed
        measApparentWindSpeed = new NavMeasure(this, "AWS", null, measures);
    	measures.add(measApparentWindSpeed);
        
        //apparentWindAngle
        measApparentWindAngle = new NavMeasure(this, "AWA", null, measures);
    	measures.add(measApparentWindAngle);
        
    	//trueWindSpeed
        measTrueWindSpeed = new NavMeasure(this, "TWS", new NavMeasure[]{measApparentWindAngle, measApparentWindSpeed, measCourseOverGround, measSpeedOverGround}, measures);
        measTrueWindSpeed.setCalculator(measTrueWindSpeed.new MeasureCalculator() {
			
			@Override
			double calc() {
				Vector vAppWind = new Vector(measApparentWindSpeed.getD(),measApparentWindAngle.getD());
				Vector vBoat = new Vector(measSpeedOverGround.getD(),0);
				// True wind is the apparent wind vector minus the wind of the boat's own motion,
				// which in the bow's frame comes from 0. TWS is its module and TWA is its phase.
				Vector trueWind = vAppWind.sub(vBoat);
				return trueWind.module();
			}
		});
        measures.add(measTrueWindSpeed);
        		
        //trueWindAngle
        measTrueWindAngle = new NavMeasure(this, "TWA", new NavMeasure[]{measApparentWindAngle, measApparentWindSpeed, measCourseOverGround, measSpeedOverGround}, measures);
        // Repeats the TWS vector difference but returns its angle instead of its length, so both
        // values come from identical inputs.
        measTrueWindAngle.setCalculator(measTrueWindAngle.new MeasureCalculator() {
			
			@Override
			double calc() {
				Vector vAppWind = new Vector(measApparentWindSpeed.getD(),measApparentWindAngle.getD());
				Vector vBoat = new Vector(measSpeedOverGround.getD(),0);
				Vector trueWind = vAppWind.sub(vBoat);
				return trueWind.phase();
			}
		});
        measures.add(measTrueWindAngle);
        
        //TrueWindDirection
        measTrueWindDirection = new NavMeasure(this, "TWD", new NavMeasure[]{measTrueWindAngle, measCourseOverGround}, measures);
        measTrueWindDirection.setCalculator(measTrueWindDirection.new MeasureCalculator() {
			
			@Override
			double calc() {
				// Angle is added to course and wrapped: COG 350 and TWA 30 give 380 % 360 = 20.
				// Java keeps the dividend's sign, so COG 10 with TWA -30 yields -20, not 340.
				return (measCourseOverGround.getD() + measTrueWindAngle.getD()) % 360d;
			}
		});
        measures.add(measTrueWindDirection);
        
        //ApparentWindDirection
        measApparentWindDirection = new NavMeasure(this, "AWD", new NavMeasure[]{measApparentWindAngle, measCourseOverGround}, measures);
        measApparentWindDirection.setCalculator(measApparentWindDirection.new MeasureCalculator() {
			
			@Override
			double calc() {
				// Same wrapping as TWD with the apparent angle: COG 90 and AWA 300 give 390 % 360
				// = 30.
				return (measCourseOverGround.getD() + measApparentWindAngle.getD()) % 360d;
			}
		});
        measures.add(measApparentWindDirection);
        
        //velocityMadeGood 
        measVelocityMadeGood = new NavMeasure(this, "VMG", new NavMeasure[]{measSpeedOverGround, measCourseOverGround, measTrueWindDirection}, measures);
        measVelocityMadeGood.setCalculator(measVelocityMadeGood.new MeasureCalculator() {
			
			@Override
			double calc() {
				// Speed component along the true wind direction: SOG 6, COG 40, TWD 100 give 6 ×
				// cos(-60°) = 3. The difference is narrowed to float before conversion to radians.
				return measSpeedOverGround.getD()*Math.cos(Math.toRadians((float)(measCourseOverGround.getD()-measTrueWindDirection.getD())));
			}
		});
        measures.add(measVelocityMadeGood);
        
        //VelocityMadeGoodOnCourse
        measVelocityMadeGoodOnCourse = new NavMeasure(this, "VMC", new NavMeasure[]{measSpeedOverGround, measCourseOverGround, measCourseToDestination}, measures);
        measVelocityMadeGoodOnCourse.setCalculator(measVelocityMadeGoodOnCourse.new MeasureCalculator() {
			
			@Override
			double calc() {
				// Same projection against the bearing to the waypoint: with COG equal to CTD the
				// full SOG counts, and a 90 degree difference gives about 0.
				return measSpeedOverGround.getD()*Math.cos(Math.toRadians((float)(measCourseOverGround.getD()-measCourseToDestination.getD())));
			}
		});
        measures.add(measVelocityMadeGoodOnCourse);
        
        //headingMagnetic 
    	measHeadingMagnetic = new NavMeasure(this, "Heading", null, measures);
		measures.add(measHeadingMagnetic);

        //currentDrift
        measCurrentDrift = new NavMeasure(this, "DFT", new NavMeasure[]{measSpeedOverGround, measCourseOverGround, measWaterSpeed, measHeadingMagnetic}, measures);
        measCurrentDrift.setCalculator(measCurrentDrift.new MeasureCalculator() {
			
			@Override
			double calc() {
				// Ground velocity uses GPS speed and course; water velocity uses water speed with
				// magnetic heading as its angle.
				Vector vGround = new Vector(measSpeedOverGround.getD(),measCourseOverGround.getD());
				Vector vWater = new Vector(measWaterSpeed.getD(),measHeadingMagnetic.getD());
				// The current vector is the ground velocity minus the water-referenced velocity.
				// DFT takes its phase and SET takes its module.
				Vector vCurrent = vGround.sub(vWater);
				return vCurrent.phase();
			}
		});
        measures.add(measCurrentDrift);
        
        //currentSet
        measCurrentSet = new NavMeasure(this, "SET", new NavMeasure[]{measSpeedOverGround, measCourseOverGround, measWaterSpeed, measHeadingMagnetic}, measures);
        measCurrentSet.setCalculator(measCurrentSet.new MeasureCalculator() {
			
			@Override
			double calc() {
				Vector vGround = new Vector(measSpeedOverGround.getD(),measCourseOverGround.getD());
				Vector vWater = new Vector(measWaterSpeed.getD(),measHeadingMagnetic.getD());
				Vector vCurrent = vGround.sub(vWater);
				return vCurrent.module();
			}
		});
        measures.add(measCurrentSet);
	}
	
	/**
	 * Records the connection settings and replaces the parser for a stream type. It relies on
	 * context already being set, which is why the constructor assigns context first.
	 */
	void setServer(String serverAddress, int serverPort, String serverType) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.serverType = serverType;

		// serverType must be non-null. For "none", parser is left as it was and start() never
		// launches the TCP reader.
		if(serverType.equals(SERVER_TYPE_NEXUS))
			parser = new Nexus(context, this);
		else if(serverType.equals(SERVER_TYPE_NMEA_183))
			parser = new Nmea183(context, this);
	}

	public void setWaypoint(double lat, double lon) {
		// The provider string only labels the Location; latitude and longitude feed CTD through
		// bearingTo.
		Location l = new Location("dummy");
		l.setLatitude(lat);
		l.setLongitude(lon);
		measWaypoint.set(l);
	}
	
	public boolean isGPSProviderEnabled() {
		// Returns false until the location listener exists; otherwise asks the system whether the
		// GPS provider is on.
		if(locationListener==null)
			return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);		
	}
	
	public NavSource(Context context, String serverAddress, int serverPort, String serverType) {
		// Measures are built first so that later GPS and parser callbacks find their fields set.
		initMeasures();
		instance = this;
		this.context = context;
		listeners = new ArrayList<NavListener>();
		thread = null;
		listenerId = 0;
		setServer(serverAddress, serverPort, serverType);

		//Use devices location, not an external one
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	// Define a listener that responds to location updates
    	locationListener = new LocationListener() {
    	    // Speed and bearing are optional in a fix; when absent, SOG and COG keep their
    	    // previous values, while location is updated on every fix.
    	    public void onLocationChanged(Location location) {
    	    	if(location.hasSpeed())
					measSpeedOverGround.set(location.getSpeed()*MS_2_KNTS);
				if(location.hasBearing()) 
					measCourseOverGround.set(location.getBearing());
				
				measLocation.set( location );
    	    }

    	    // Provider status changes are ignored; isGPSProviderEnabled queries the provider state
    	    // on demand instead.
    	    public void onStatusChanged(String provider, int status, Bundle extras) {}

    	    public void onProviderEnabled(String provider) {}

    	    public void onProviderDisabled(String provider) {}
    	  };
	}
	
	/**
	 * Registers the listener and immediately replays every available measure to it while holding
	 * the lock, so it starts with current values and removeListener cannot interleave.
	 */
	public void addListener(NavListener l) {
		synchronized(listeners) {
			listeners.add(l);
			sendAll(l);
		}
	}

	public void removeListener(NavListener l) {
		synchronized(listeners) {
			int i=0;
			// Compares by identity and removes only the first match; breaking right after remove
			// avoids a ConcurrentModificationException from the for-each iterator.
			for(NavListener el:listeners) {
				if(el==l) {
					listeners.remove(i);
					break;
				}
				i++;
			}			
		}
	}

	public static NavSource getInstance() {
		return instance;
	}

	/**
	 * Both timeouts are 5000 ms: connect gives up after 5 s, and a read blocked for 5 s throws
	 * SocketTimeoutException, an IOException the reader thread catches.
	 */
	Socket buildSocket(String serverAddr)
			throws IOException {
		InetSocketAddress sa = new InetSocketAddress(serverAddr, serverPort);
		Socket s = new Socket();
		s.connect(sa, 5000); //connection timeout
		s.setSoTimeout(5000);
		return s;
	}

	/**
	 * Removes GPS updates, then clears go and waits for the reader. A blocked read returns only on
	 * data or the 5 s timeout, followed by the 5 s retry pause, so join can wait about ten
	 * seconds.
	 */
	public void stop() {
		locationManager.removeUpdates(locationListener);

		// thread keeps its reference after join, so a later start() calls stop() again; joining an
		// ended thread returns at once.
		if(!SERVER_TYPE_NONE.equals(serverType) && thread!=null) {
			go=false;
			// wait before restarting old thread
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}		
	}

	public void start() {
		if(!SERVER_TYPE_NONE.equals(serverType)) {
			// Makes sure the previous reader has ended before a new one starts, since both would
			// share the socket field and parser.
			if(thread!=null)
				stop();

			// Reset before the thread starts, otherwise a flag left false by stop() would end the
			// new loop at once.
			go=true;
			thread = new NavTCPThread();
			thread.start();			
		}

		// Requested after stop(), which removes them. Zero minimum time and distance deliver every
		// GPS fix.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	/**
	 * Reader loop: connect, feed every received byte to the current parser, and reconnect after
	 * end of stream or an error.
	 */
	class NavTCPThread extends Thread {

		public void run() {

			while (go) { // Repeat until stopped, reconnecting after errors
				try {
					socket = buildSocket(serverAddress);
					InputStream is = socket.getInputStream();
					int r;
					// read returns -1 when the server closes the connection; the loop then passes
					// through finally and reconnects without waiting.
					while (go && (r = is.read()) != -1) {
						parser.feed((byte)r);
					}
					
				} catch (IOException e) {
					// Connect failures and read timeouts both land here and pause 5 s before the
					// next attempt; an interrupt during the pause is ignored.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) { }
				} finally {
					// The link is closed before reconnecting or ending.
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e) { }
				}
			}
		}
	}

	/**
	 * Stops the reader under the old settings, then starts again with the given server, keeping
	 * listeners and measures. The old thread is dropped so start() does not stop it a second time.
	 */
	public void reStart(String serverAddress, int serverPort, String serverType) {
		stop();
		thread = null;
		setServer(serverAddress, serverPort, serverType);
		start();
	}

	//NavListener methods

	@Override
	public void waterSpeed(double v) {
		// Water speed, wind, heading and manual or streamed TWA and TWD are taken from the stream
		// into their measures.
		measWaterSpeed.set(v);
	}


	@Override
	public void trueWindSpeed(double v) {
		measTrueWindSpeed.set(v);
	}

	@Override
	public void trueWindAngle(double v,boolean is_manual) {
		// The parser's flag chooses between setManual and set.
		if(is_manual)
			measTrueWindAngle.setManual(v);
		else
			measTrueWindAngle.set(v);			
	}

	@Override
	public void apparentWindSpeed(double v) {
		measApparentWindSpeed.set(v);
	}

	@Override
	public void apparentWindAngle(double v) {
		measApparentWindAngle.set(v);		
	}

	/**
	 * Location, waypoint, SOG and COG come from GPS or setWaypoint, and the other derived values
	 * from calculators, so these callbacks drop the streamed values.
	 */
	@Override
	public void waypoint(Location l) {
		//nothing to do
	}

	@Override
	public void courseToDestination(double v) {
		//nothing to do
	}

	@Override
	public void location(Location l) {
		//nothing to do
	}

	@Override
	public void headingMagnetic(double v) {
		measHeadingMagnetic.set(v);
	} 

	@Override
	public void velocityMadeGood(double v) {
		//nothing to do
	}

	@Override
	public void velocityMadeGoodToCourse(double v) {
		//nothing to do
	}

	@Override
	public void speedOverGround(double v) {
		// nothing to do
	}

	@Override
	public void courseOverGround(double v) {
		// nothing to do		
	}
	
	@Override
	public void apparentWindDirection(double v) {
		// nothing to do
	}
	
	@Override
	public void trueWindDirection(double v,boolean is_manual) {
		if(is_manual)
			measTrueWindDirection.setManual(v);
		else
			measTrueWindDirection.set(v);
	}
	
	@Override
	public void currentDrift(double v) {
		//nothing to do
	}
	
	@Override
	public void currentSet(double v) {
		//nothing to do
	}
	
	/**
	 * Replays only measures marked available, passing each one's name and stored value, so a new
	 * listener never receives an unset measure.
	 */
	void sendAll(NavListener l) {
		for(NavMeasure m : measures) {
			if(m.available) {
				sendToListener(l, m.name, m.value);
			}
		}		
	}

	public void sendToListeners(String type, Object val) {
		// Calls sendToListener for each registered listener in registration order.
		for(NavListener l : listeners) {
			sendToListener(l, type, val);
		}		
	}

	/**
	 * The type must equal a name given to a NavMeasure in initMeasures. Other names reach no
	 * listener method. Numeric types expect a Double value.
	 */
	public void sendToListener(NavListener l, String type, Object val) {
		// Numeric values are cast to Double and unboxed, so a null value for those types throws
		// NullPointerException; TWA and TWD are always forwarded as not manual.
		if(type.equals("Location")) {
			l.location((Location)val);
		} else if(type.equals("Waypoint")) {
			l.waypoint((Location)val);
		} else if(type.equals("CTD")) {
			l.courseToDestination((Double)val);
		} else if(type.equals("Speed")) {
			l.waterSpeed((Double)val);
		} else if(type.equals("SOG")) { 
			l.speedOverGround((Double)val);
		} else if(type.equals("COG")) { 
			l.courseOverGround((Double)val);
		} else if(type.equals("TWS")) {
			l.trueWindSpeed((Double)val);
		} else if(type.equals("TWA")) {
			l.trueWindAngle((Double)val,false);
		} else if(type.equals("TWD")) {
			l.trueWindDirection((Double)val,false);
		} else if(type.equals("AWS")) {
			l.apparentWindSpeed((Double)val);
		} else if(type.equals("AWA")) {
			l.apparentWindAngle((Double)val);
		} else if(type.equals("AWD")) {
			l.apparentWindDirection((Double)val);
		} else if(type.equals("VMG")) {
			l.velocityMadeGood((Double)val);
		}else if(type.equals("VMC")) {
			l.velocityMadeGoodToCourse((Double)val);
		} else if(type.equals("Heading")) {
			l.headingMagnetic((Double)val);
		} else if(type.equals("DFT")) {
			l.currentDrift((Double)val);
		} else if(type.equals("SET")) {
			l.currentSet((Double)val);
		} 
	}

}
