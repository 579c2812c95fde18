package com.ixvibex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixvibex.gps_compass.Prefs;
import com.ixvibex.gps_compass.instruments.InstrumentsActivity;
import com.ixvibex.gps_compass.navig.NavigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The host's part: Robolectric stands in for Android. It boots the manifest's application and
 * launcher activity, lets a GPS track file (one fix a line: latitude, longitude, speed in m/s,
 * course in degrees) and an azimuth stand in for the GPS and compass devices, and writes the
 * window to a PNG under target/. Options (system properties): track, azimuth, screen (main or
 * instruments), server (type:address:port for the instruments server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h800dp")
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the stand-in phone's compass, there before the main screen registers with it
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		Activity activity = Robolectric.buildActivity(NavigActivity.class).setup().get();
		String server = System.getProperty("server", "");
		if (!server.isEmpty()) {
			// as the user would: the server set in the preferences, which take it on leaving
			String[] s = server.split(":");
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("InstrumentsServerType", s[0])
					.putString("InstrumentsServerAddress", s[1]).putString("InstrumentsServerPort", s[2]).commit();
			Robolectric.buildActivity(Prefs.class).setup().pause().stop();
		}
		float azimuth = Float.parseFloat(System.getProperty("azimuth", "0"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { azimuth, 0, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		String track = System.getProperty("track", "");
		if (!track.isEmpty()) {
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			for (String line : Files.readAllLines(new File(track).toPath())) {
				String[] f = line.trim().split("\\s*,\\s*");
				if (f.length < 4)
					continue;
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(f[0]));
				l.setLongitude(Double.parseDouble(f[1]));
				l.setSpeed(Float.parseFloat(f[2]));
				l.setBearing(Float.parseFloat(f[3]));
				l.setTime(System.currentTimeMillis());
				shadowOf(lm).simulateLocation(l);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
		if ("instruments".equals(System.getProperty("screen", "main"))) {
			activity = Robolectric.buildActivity(InstrumentsActivity.class).setup().get();
			// the server's bytes come in on the source's own thread
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File out = new File("target", System.getProperty("screen", "main") + "-screen.png").getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen written to " + out);
	}
}
