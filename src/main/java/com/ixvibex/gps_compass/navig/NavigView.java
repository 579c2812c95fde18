/*
 * Draws the navigation instrument and holds its state. The orientation sensor keeps azimuth
 * current and asks for a redraw unless frozen, and the activity pushes boat positions, waypoint,
 * wind, start line and status through setters that each invalidate. onSizeChanged fixes the layout
 * (centre, radius, text size) that onDraw and arrow() use, and onDraw reads all the state at once.
 * A Handler loop drives the start countdown and its spoken minutes. cleanup() must be called when
 * the view goes away, so that the sensor listener is unregistered and the tick loop stops.
 */
package com.ixvibex.gps_compass.navig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvibex.gps_compass.Prefs;
import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.map.MapDistanceFormatter;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass_basic.R;
import com.ixvibex.navlistener.NavSource;

import java.util.Arrays;

/**
 * The main instrument: a rose turned so the shown heading is up, the boat at the centre, arrows
 * for north, bearing, waypoint and wind, and the texts of the current status (DBConstants
 * STATUS_*). Drawn with Canvas primitives only.
 */
public class NavigView extends View {

	// colours: background, lines and text, north, bearing, waypoint, wind
	static final int[] DAY = { Color.WHITE, Color.BLACK, Color.RED, Color.BLUE, 0xFF008000, 0xFF8000C0 };
	/**
	 * Each palette is indexed by role: 0 background, 1 lines and text, 2 north, 3 bearing, 4
	 * waypoint, 5 wind. The night palette holds only reds.
	 */
	static final int[] NIGHT = { Color.BLACK, 0xFFC00000, 0xFFFF4040, 0xFF900000, 0xFFFF8080, 0xFF700000 };

	int status = DBConstants.STATUS_NAVIGATE;
	/**
	 * Starts with no speed or bearing, so routeKnown() is false and the AUTO mode follows the
	 * compass until a GPS position with a course arrives.
	 */
	Location boat = new Location("");
	boolean gpsOn = false;
	/**
	 * The pair (-1, -1) stands for "no waypoint"; see isWaypointDefined().
	 */
	float wpLat = -1, wpLon = -1;
	float windDir = 0;
	Cardiod cardiod = new Cardiod();

	SensorManager sensorManager;
	float azimuth = 0;
	boolean frozen = false;
	int compassMode;
	/**
	 * A compass and GPS course pair taken together; their difference corrects the azimuth in
	 * getBearing() outside the magnetic mode.
	 */
	float compassRoute = 0, gpsRoute = 0;
	// angle touched in status 2, clockwise from the top of the view
	float touchAngle = 0;
	boolean touched = false;

	Location line1 = null, line2 = null;

	Handler handler = new Handler(Looper.getMainLooper());
	boolean timerStarted = false, sendInfo = false;
	// elapsedRealtime at which the countdown reaches zero; spokenMin the minutes left (rounded up)
	// at the last whole minute passed
	long timerEnd;
	int timerInit, spokenMin;

	boolean drawWindrose, boatToBearing, boatToNorth, boatToWaypoint, showSpeed, waypointOnTap;
	String speedUM;
	int[] colors = DAY;
	Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG),
		arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
	float xc, yc, r;

	/**
	 * values[0] of the orientation sensor is the azimuth in degrees; while frozen the last value
	 * is kept and no redraw is asked for.
	 */
	final SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (!frozen) {
				azimuth = event.values[0];
				invalidate();
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	/**
	 * Each tick redraws the timer and, when sendInfo is set, speaks the minutes left as a whole
	 * minute passes. It runs again at the next whole second of the countdown.
	 */
	final Runnable tick = new Runnable() {
		public void run() {
			long left = timerEnd - SystemClock.elapsedRealtime();
			// Rounds the minutes left upwards so the count changes exactly on whole minutes: 61000
			// ms gives 2, 60000 ms gives 1.
			int min = (int)((left + 59999) / 60000);
			// Speaks only while counting down and only when the minute count changes; startTimer
			// presets spokenMin, so the first tick stays silent.
			if (left > 0 && min != spokenMin) {
				spokenMin = min;
				TextToSpeech tts = ((NavigActivity)getContext()).mTts;
				if (sendInfo && tts != null)
					tts.speak(min + " " + getContext().getString(min == 1 ? R.string.minute : R.string.minutes), TextToSpeech.QUEUE_FLUSH, null);
			}
			invalidate();
			// Waits until the next whole second of the countdown. With 61300 ms left it waits 300
			// ms. After zero the remainder is negative or zero: at -400 ms it waits -400 + 1000 =
			// 600 ms. The loop runs until removeCallbacks.
			long next = left % 1000;
			handler.postDelayed(this, next <= 0 ? next + 1000 : next);
		}
	};

	public NavigView(Context context, AttributeSet attrs) {
		super(context, attrs);
		line.setStyle(Style.STROKE);
		text.setTextAlign(Paint.Align.CENTER);
		arrow.setStyle(Style.FILL_AND_STROKE);
		updatePreferences(context);
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Registered for the life of the view; cleanup() is the only place that unregisters it.
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	public void setStatus(int status) {
		this.status = status;
		// A new status drops any wind angle touched under the previous one.
		touched = false;
		invalidate();
	}
	public int getStatus() { return status; }

	/**
	 * A fix with speed and course adds its speed to the Cardiod record at its angle to the wind.
	 */
	public void setBoatLocation(Location l) {
		boat = l;
		if (l.hasSpeed() && l.hasBearing())
			cardiod.add(cardiod.putInRange(Math.round(l.getBearing() - windDir)), l.getSpeed(), (int)(l.getTime() / 1000));
		invalidate();
	}
	public Location getBoatLocation() { return boat; }
	public void setGpsOn() { gpsOn = true; }
	public boolean getGpsStatus() { return gpsOn; }
	public boolean routeKnown() { return boat.hasBearing(); }

	public void setWayPoint(float lat, float lon) {
		wpLat = lat;
		wpLon = lon;
		invalidate();
	}
	public boolean isWaypointDefined() { return wpLat != -1 || wpLon != -1; }

	public void setWindDir(float dir) {
		windDir = dir;
		// the instruments server's thread calls this too
		postInvalidate();
	}

	public float getCompassBearing() { return azimuth; }
	public void compassFreeze() { frozen = true; }
	public void compassUnfreeze() { frozen = false; }
	public int getCompassMode() { return compassMode; }
	public void setCompassMode(int mode) {
		compassMode = mode;
		invalidate();
	}

	public void setCompassRoute() {
		compassRoute = azimuth;
		// Captures the current compass and GPS course as a pair, so getBearing() can later add
		// their offset to the live azimuth.
		gpsRoute = boat.getBearing();
	}
	public void setCompassRoute(float compass, float gps) {
		compassRoute = compass;
		gpsRoute = gps;
	}
	public float getCompassRoute() { return compassRoute; }
	public float getGpsRoute() { return gpsRoute; }

	/**
	 * Outside mode 0 the azimuth is corrected by the bearing reference (gps - compass).
	 */
	public float getBearing() {
		if (compassMode == DBConstants.COMPASS_MODE_MAGNETIC)
			return azimuth;
		// With azimuth 100, gpsRoute 95 and compassRoute 90 this returns 100 + 95 - 90 = 105
		// before Calc.putInRange.
		return Calc.putInRange(azimuth + gpsRoute - compassRoute);
	}

	public float getRefAngleToNorth() {
		// The rose is drawn with the heading up, so an angle touched clockwise from the top adds
		// to the heading.
		return touched ? Calc.putInRange(heading() + touchAngle) : heading();
	}

	public void setStartLine(Location l1, Location l2) {
		line1 = l1;
		line2 = l2;
		invalidate();
	}

	public void startTimer(int seconds) {
		// seconds is time already counted off the preset minutes: with timerInit 5 and seconds 30,
		// the end lies 270 s from now.
		timerEnd = SystemClock.elapsedRealtime() + (timerInit * 60L - seconds) * 1000;
		spokenMin = (int)((timerEnd - SystemClock.elapsedRealtime() + 59999) / 60000);
		timerStarted = true;
		// Removing first keeps a restart from running two tick chains at once.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}
	public boolean isTimerStarted() { return timerStarted; }
	public void stopTimer() {
		timerStarted = false;
		handler.removeCallbacks(tick);
		invalidate();
	}

	public void refineTimer() {
		long now = SystemClock.elapsedRealtime();
		// Snaps the countdown to the nearest whole minute: 4:20 left becomes 4:00, 4:40 becomes
		// 5:00.
		int min = Math.round((timerEnd - now) / 60000f);
		timerEnd = now + min * 60000L;
		((NavigActivity)getContext()).refineTimer(min);
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void setSendInfo(boolean send) { sendInfo = send; }

	public void updatePreferences(Context context) {
		drawWindrose = Prefs.getDrawWindrose(context);
		boatToBearing = Prefs.getBoatToBearing(context);
		boatToNorth = Prefs.getBoatToNorth(context);
		boatToWaypoint = Prefs.getBoatToWaypoint(context);
		showSpeed = Prefs.getSpeed(context);
		speedUM = Prefs.getSpeedUM(context);
		// The mode is the preference's index in compassModeValues, so the COMPASS_MODE_* constants
		// must follow that array's order; an unknown value gives -1.
		compassMode = Arrays.asList(context.getResources().getStringArray(R.array.compassModeValues)).indexOf(Prefs.getCompassMode(context));
		colors = Prefs.getDisplayColors(context).equals("night_vision") ? NIGHT : DAY;
		timerInit = Prefs.getTimerInitialValue(context);
		waypointOnTap = Prefs.getWaypointOnTap(context);
		invalidate();
	}

	public void cleanup() {
		sensorManager.unregisterListener(sensorListener);
		stopTimer();
	}

	/**
	 * The heading shown up: mode 0 the azimuth, mode 1 the GPS course, mode 2 the GPS course
	 * while it is known.
	 */
	float heading() {
		// In AUTO mode, falls back to the compass until routeKnown() becomes true.
		if (compassMode == DBConstants.COMPASS_MODE_MAGNETIC || (compassMode == DBConstants.COMPASS_MODE_AUTO && !routeKnown()))
			return azimuth;
		return boat.getBearing();
	}

	Location waypoint() {
		Location l = new Location("");
		l.setLatitude(wpLat);
		l.setLongitude(wpLon);
		return l;
	}

	/**
	 * The heading whose recorded speed makes the most way towards the waypoint, -1 when no
	 * recorded speed makes any.
	 */
	float bestHeading() {
		// Scans every angle a to the wind. The recorded speed at a, times the cosine between
		// heading windDir + a and the bearing to the waypoint, is the way made towards it: with
		// wind 0, target 90 and 5 m/s at a = 45 that is about 3.54. max starts at 0, so only
		// positive way wins.
		float target = boat.bearingTo(waypoint()), best = -1, max = 0;
		for (int a = 0; a < 360; a++) {
			float way = cardiod.getSpeed(a) * (float)Math.cos(Math.toRadians(windDir + a - target));
			if (way > max) {
				max = way;
				best = Calc.putInRange(windDir + a);
			}
		}
		return best;
	}

	/**
	 * Distance from the boat to the start line segment, on a plane centred on the boat.
	 */
	float startLineDistance() {
		// Puts the boat at the origin with x east and y north, using bearing and distance to each
		// end of the line.
		double t1 = Math.toRadians(boat.bearingTo(line1)), d1 = boat.distanceTo(line1);
		double t2 = Math.toRadians(boat.bearingTo(line2)), d2 = boat.distanceTo(line2);
		double ax = d1 * Math.sin(t1), ay = d1 * Math.cos(t1);
		double dx = d2 * Math.sin(t2) - ax, dy = d2 * Math.cos(t2) - ay;
		double len2 = dx * dx + dy * dy;
		// k is the projection of the boat onto the segment, clamped to its ends; when both ends
		// coincide, the distance to line1 is used.
		double k = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
		return (float)Math.hypot(ax + k * dx, ay + k * dy);
	}

	String speed() {
		float s = boat.getSpeed();
		// getSpeed is in metres per second; each factor converts it to the unit whose label is
		// kept in speedUM.
		if (speedUM.equals("kn")) s *= 1.943844f;
		if (speedUM.equals("k/h")) s *= 3.6f;
		if (speedUM.equals("m/h")) s *= 2.236936f;
		return String.format("%.1f %s", s, speedUM);
	}

	static String deg(float a) {
		// Pads to three digits with no decimals: 7.4 becomes 007°.
		return String.format("%03.0f\u00b0", a);
	}

	String statusText() {
		Context c = getContext();
		switch (status) {
		case DBConstants.STATUS_NAVIGATE:
			if (!isWaypointDefined())
				return c.getString(R.string.no_waypoint_defined);
			float b = bestHeading();
			return b < 0 ? c.getString(R.string.no_layline) : c.getString(R.string.best_route) + " " + deg(b);
		case DBConstants.STATUS_GET_BOA_DIR:
			return c.getString(R.string.bearing_angle) + " " + deg(getBearing());
		case DBConstants.STATUS_GET_WIND_DIR:
			return c.getString(R.string.wind) + " " + deg(compassMode == DBConstants.COMPASS_MODE_MAGNETIC ? azimuth : getRefAngleToNorth());
		case DBConstants.STATUS_GET_BEARING_REFERENCE:
			return "C " + deg(azimuth) + "  GPS " + deg(boat.getBearing());
		case DBConstants.STATUS_START:
			if (line1 == null)
				return c.getString(R.string.no_start_line_defined);
			return c.getString(R.string.start_line) + " " + MapDistanceFormatter.format((long)startLineDistance());
		default:
			return isWaypointDefined() ? "" : c.getString(R.string.no_waypoint_defined);
		}
	}

	String timerText() {
		long left = timerEnd - SystemClock.elapsedRealtime();
		// Before zero the text rounds the seconds up and shows "-": 61500 ms gives -1:02. After
		// zero it truncates and shows "+": -3500 ms gives +0:03.
		long s = left > 0 ? (left + 999) / 1000 : -left / 1000;
		return (left > 0 ? "-" : "+") + s / 60 + String.format(":%02d", s % 60);
	}

	/**
	 * An arrow from radius from to radius to (fractions of r), head at to, pointing to the
	 * direction angle (degrees from north) on the rose.
	 */
	void arrow(Canvas canvas, float angle, float from, float to, int color) {
		arrow.setColor(color);
		canvas.save();
		canvas.translate(xc, yc);
		// The rose is turned by -heading(), so a direction from north turns by its difference from
		// the heading.
		canvas.rotate(angle - heading());
		canvas.drawLine(0, -from * r, 0, -to * r, arrow);
		// h takes the sign of the arrow's direction, so the head points outward when to > from and
		// inward for the wind arrow, which runs from 1 to 0.3.
		float h = (to > from ? r : -r) / 10;
		Path p = new Path();
		p.moveTo(0, -to * r);
		p.lineTo(-h / 3, -to * r + h);
		p.lineTo(h / 3, -to * r + h);
		p.close();
		canvas.drawPath(p, arrow);
		canvas.restore();
	}

	/**
	 * Three text rows above the rose and one below it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Text height is 1/18 of the shorter side, at least 10 px. The rose centre sits below
		// three rows of text, and the radius is limited by 45% of the width and by the height left
		// after five rows.
		float th = Math.max(10, Math.min(w, h) / 18f);
		text.setTextSize(th);
		xc = w / 2f;
		yc = 3.6f * th + (h - 5f * th) / 2;
		r = Math.max(th, Math.min(0.45f * w, (h - 5f * th) / 2));
		line.setStrokeWidth(Math.max(1, r / 100));
		arrow.setStrokeWidth(Math.max(2, r / 40));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(colors[0]);
		line.setColor(colors[1]);
		text.setColor(colors[1]);
		float th = text.getTextSize();
		if (drawWindrose) {
			canvas.save();
			canvas.translate(xc, yc);
			canvas.rotate(-heading());
			canvas.drawCircle(0, 0, r, line);
			for (int a = 0; a < 360; a += 10) {
				// One tick every 10 degrees; every 30 degrees the tick is twice as long.
				canvas.drawLine(0, -r, 0, a % 30 == 0 ? -0.9f * r : -0.95f * r, line);
				if (a % 90 == 0)
					canvas.drawText("NESW".substring(a / 90, a / 90 + 1), 0, -0.9f * r + th, text);
				canvas.rotate(10);
			}
			canvas.restore();
		}
		Path b = new Path();
		// The boat outline is not rotated and always points up, the direction of the shown
		// heading.
		b.moveTo(xc, yc - r / 5);
		b.quadTo(xc + r / 10, yc, xc + r / 14, yc + r / 6);
		b.lineTo(xc - r / 14, yc + r / 6);
		b.quadTo(xc - r / 10, yc, xc, yc - r / 5);
		canvas.drawPath(b, line);

		if (boatToNorth)
			arrow(canvas, 0, 0.25f, 0.85f, colors[2]);
		if (boatToBearing || status == DBConstants.STATUS_GET_BOA_DIR)
			arrow(canvas, getBearing(), 0.25f, 0.85f, colors[3]);
		if (boatToWaypoint && isWaypointDefined() && gpsOn) {
			arrow(canvas, boat.bearingTo(waypoint()), 0.25f, 0.85f, colors[4]);
			// The waypoint distance sits at the left quarter of the bottom row; the GPS text goes
			// at the right quarter.
			canvas.drawText(MapDistanceFormatter.format((long)boat.distanceTo(waypoint())), xc / 2, getHeight() - th / 3, text);
		}
		float best = status == DBConstants.STATUS_NAVIGATE && isWaypointDefined() ? bestHeading() : -1;
		if (best >= 0)
			arrow(canvas, best, 0.25f, 0.7f, colors[1]);
		if (status == DBConstants.STATUS_NAVIGATE || status == DBConstants.STATUS_GET_WIND_DIR || status == DBConstants.STATUS_START)
			arrow(canvas, status == DBConstants.STATUS_GET_WIND_DIR ? (compassMode == DBConstants.COMPASS_MODE_MAGNETIC ? azimuth : getRefAngleToNorth()) : windDir, 1, 0.3f, colors[5]);

		canvas.drawText(deg(heading()), xc, 1.1f * th, text);
		canvas.drawText(statusText(), xc, 2.2f * th, text);
		if (status == DBConstants.STATUS_START && timerStarted)
			canvas.drawText(timerText(), xc, 3.3f * th, text);

		String gps = null;
		// A missing NavSource instance skips the provider check and goes on to the GPS wait and
		// speed texts.
		if (NavSource.getInstance() != null && !NavSource.getInstance().isGPSProviderEnabled())
			gps = getContext().getString(R.string.enable_gps);
		else if (!gpsOn)
			gps = getContext().getString(R.string.waiting_gps);
		else if (showSpeed)
			gps = speed();
		if (gps != null)
			canvas.drawText(gps, 1.5f * xc, getHeight() - th / 3, text);
	}

	/**
	 * In status 2 outside mode 0 a touch points the wind; in status 0 or 6 a tap opens a new
	 * waypoint at the boat position when waypoint_on_tap is set and the licence limits allow it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (status == DBConstants.STATUS_GET_WIND_DIR && compassMode != DBConstants.COMPASS_MODE_MAGNETIC) {
			// atan2(dx, -dy) measures clockwise from the top of the view: a touch straight right
			// of the centre gives 90, straight below gives 180.
			touchAngle = Calc.putInRange((float)Math.toDegrees(Math.atan2(event.getX() - xc, yc - event.getY())));
			touched = true;
			invalidate();
			return true;
		}
		if (waypointOnTap && (status == DBConstants.STATUS_NAVIGATE || status == DBConstants.STATUS_BASIC_ANGLES)) {
			// Every event of the gesture is consumed so the view keeps it, but only ACTION_UP
			// creates the waypoint.
			if (event.getAction() == MotionEvent.ACTION_UP && NavigActivity.getInstance().checkLimits())
				Waypoint.newWaypoint((Activity)getContext(), DBConstants.WAYPOINT_START_LINE_NONE);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
