/*
 * Robolectric tests of instrument data. NMEA served over a loopback socket, configured through
 * Prefs, reaches the instruments pages; Nexus bytes and bad NMEA are parsed straight into the
 * NavSource singleton; a restarted reader gives up its link and keeps GPS; missing values are
 * worked out from GPS and water data. Utils.appl_type and Utils.alfaTest are static, so they are
 * saved on construction and restored in tearDown.
 */
package com.ixvibex.gps_compass.instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ixvibex.gps_compass.Prefs;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.navbasic.NavPager;
import com.ixvibex.navlib.R;
import com.ixvibex.navlistener.NavSource;
import com.ixvibex.navparser.NavParser;
import com.ixvibex.navparser.Nexus;
import com.ixvibex.navparser.NexusFireEvent;
import com.ixvibex.navparser.Nmea183;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {

	static final String NMEA = "$IIMWV,045.0,R,5.0,M,A*3A\r\n$IIMWV,060.0,T,10.2,N,A*0E\r\n"
			+ "$IIVHW,,T,,M,6.5,N,12.0,K*65\r\n$IIHDM,123.0,M*22\r\n";

	final int applType = Utils.appl_type;
	final boolean alfaTest = Utils.alfaTest;
	/**
	 * send holds back the server's write until the test is ready; release keeps the link open
	 * until tearDown.
	 */
	final CountDownLatch send = new CountDownLatch(1), release = new CountDownLatch(1);
	ServerSocket server;

	@After
	public void tearDown() throws Exception {
		Utils.appl_type = applType;
		Utils.alfaTest = alfaTest;
		if (server != null) {
			// The server closes its client shortly after, once stop() has cleared the reader's loop.
			release.countDown();
			// The reader is stopped before the server socket closes, so it does not see the link
			// drop while still running.
			NavSource.getInstance().stop();
			server.close();
		}
	}

	/** Serves NMEA to the first client once the test lets it, and keeps the link open until released. */
	int serve() throws Exception {
		// Port 0 takes a free port and backlog 1 allows a single waiting client; the caller reads
		// the chosen port.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = server.accept()) {
				send.await();
				OutputStream out = client.getOutputStream();
				out.write(NMEA.getBytes("US-ASCII"));
				out.flush();
				release.await();
				Thread.sleep(200);
			} catch (Exception e) {
				// closed by tearDown
			}
		}).start();
		return server.getLocalPort();
	}

	static String text(InstrumentsActivity a, int page, int id) {
		// Pages are found by the tag that FragmentPagerAdapter gives them: "android:switcher:" +
		// pager ID + ":" + position.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.navPager + ":" + page);
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void nmeaServerSetInPrefsReachesWindAndSpeedPages() throws Exception {
		int port = serve();
		ActivityController<NavigActivity> navig = Robolectric.buildActivity(NavigActivity.class).setup();
		// Set after NavigActivity is created and before Prefs opens, so the settings below are
		// taken under these values.
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		Utils.alfaTest = true;

		// Prefs opens over NavigActivity; on closing, NavigActivity resumes before Prefs stops.
		navig.pause();
		ActivityController<Prefs> prefs = Robolectric.buildActivity(Prefs.class).setup();
		((ListPreference) prefs.get().findPreference("InstrumentsServerType")).setValue(NavSource.SERVER_TYPE_NMEA_183);
		((EditTextPreference) prefs.get().findPreference("InstrumentsServerAddress")).setText("127.0.0.1");
		((EditTextPreference) prefs.get().findPreference("InstrumentsServerPort")).setText(String.valueOf(port));
		prefs.pause();
		navig.resume();
		prefs.stop();

		navig.pause();
		InstrumentsActivity instruments = Robolectric.buildActivity(InstrumentsActivity.class).setup().get();
		send.countDown();
		// HDM is served last; the pages' texts were posted to the UI thread before it.
		for (int i = 0; i < 100 && !NavSource.getInstance().measHeadingMagnetic.available; i++)
			Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		// The relative wind arrives as 5.0 m/s and is shown in knots: 5 x 1.94384 = 9.72, shown as
		// 9.7.
		assertEquals("9.7", text(instruments, 0, R.id.apparentWindSpeed));
		assertEquals("45", text(instruments, 0, R.id.apparentWindAngle));
		assertEquals("10.2", text(instruments, 0, R.id.trueWindSpeed));
		assertEquals("60", text(instruments, 0, R.id.trueWindAngle));

		((NavPager) instruments.findViewById(R.id.navPager)).setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		assertEquals("6.5", text(instruments, 2, R.id.boatSpeed));
		assertEquals("123", text(instruments, 2, R.id.heading));
	}

	static void feed(NavParser parser, int[] bytes) {
		for (int b : bytes)
			parser.feed((byte) b);
	}

	@Test
	public void nexusPacketsGiveWaterSpeedAndWind() {
		NavSource source = NavSource.getInstance();
		Nexus nexus = new Nexus(RuntimeEnvironment.getApplication(), source);
		// code, length, -, speed low and high byte (hundredths), -, angle (256ths of a turn), flag;
		// the first reading of each is not yet averaged with others.
		feed(nexus, new int[] { 0x00, 5, 0, 0x8A, 0x02, 0x81 });
		feed(nexus, new int[] { 0x01, 7, 0, 0xF4, 0x01, 0, 32, 0x81 });
		feed(nexus, new int[] { 0x12, 7, 0, 0x90, 0x01, 0, 64, 0x81 });
		assertEquals(6.5, source.measWaterSpeed.getD(), 1e-9);
		// 1.94384 converts metres per second to knots.
		assertEquals(5 * 1.94384, source.measApparentWindSpeed.getD(), 1e-9);
		assertEquals(45, source.measApparentWindAngle.getD(), 1e-9);
		assertEquals(4 * 1.94384, source.measTrueWindSpeed.getD(), 1e-9);
		assertEquals(90, source.measTrueWindAngle.getD(), 1e-9);
	}

	@Test
	public void nexusDropsShortPacketsAndAveragesAnglesAcrossNorth() {
		NavSource source = NavSource.getInstance();
		Nexus nexus = new Nexus(RuntimeEnvironment.getApplication(), source);
		// a one-byte and a too short packet, then apparent wind from 357.2 and from 5.6 degrees
		feed(nexus, new int[] { 0x01, 0x81, 0x00, 5, 0, 0x81 });
		feed(nexus, new int[] { 0x01, 7, 0, 0xF4, 0x01, 0, 254, 0x81 });
		feed(nexus, new int[] { 0x01, 7, 0, 0xF4, 0x01, 0, 4, 0x81 });
		// The short packets were dropped without leaving a water speed.
		assertFalse(source.measWaterSpeed.available);
		assertEquals(5 * 1.94384, source.measApparentWindSpeed.getD(), 1e-9);
		// Averaged across north: 357.2 is -2.8, so the mean with 5.6 is about 1.4 rather than
		// 181.4.
		assertEquals(1.40625, source.measApparentWindAngle.getD(), 1e-9);
	}

	@Test
	public void restartedReaderClosesItsLinkAndKeepsGps() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final int[] read = { 0 };
		new Thread(() -> {
			try {
				try (Socket client = server.accept()) {
					// ends the stream; the reader closes its end before it reconnects
					client.shutdownOutput();
					client.setSoTimeout(2000);
					// read() returns -1 once the reader has closed its end. A 2 s timeout leaves
					// read[0] at 0 and fails the assertion below.
					read[0] = client.getInputStream().read();
				} catch (SocketTimeoutException e) {
					// left open
				}
				send.countDown();
				// Accepts and drops any later reconnects until tearDown closes the server.
				while (true)
					server.accept().close();
			} catch (Exception e) {
				// closed by tearDown
			}
		}).start();
		NavSource source = new NavSource(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort(),
				NavSource.SERVER_TYPE_NMEA_183);
		source.start();
		assertTrue(send.await(10, TimeUnit.SECONDS));
		assertEquals(-1, read[0]);

		source.start(); // stops the running reader first
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.7);
		fix.setLongitude(7.27);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// GPS data must still reach NavSource after the reader restarts.
		assertTrue(source.measLocation.available);
	}

	@Test
	public void readingsBeforeAndAfterThePageIsAddedAreDropped() {
		ActivityController<InstrumentsActivity> controller = Robolectric.buildActivity(InstrumentsActivity.class).create();
		NexusFireEvent events = ((NavPager) controller.get().findViewById(R.id.navPager)).events;
		// The test passes as long as neither event call throws, before or after the page exists.
		events.waterSpeed(6.5); // no page yet
		controller.start().resume().visible();
		ShadowLooper.idleMainLooper();
		// page 0 is added; it takes its readings from NavSource, not from these events
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.navPager + ":0") != null);
		events.apparentWindSpeed(9.7);
	}

	@Test
	public void nmeaWithBadStatusOrUnitIsRefused() throws Exception {
		NavSource source = NavSource.getInstance();
		Nmea183 nmea = new Nmea183(RuntimeEnvironment.getApplication(), source);
		// The first sentence fails on the status field, the second and third on the speed unit.
		for (String s : new String[] { "$IIMWV,045.0,R,12.5,N,V*1D\r\n", "$IIMWV,045.0,R,12.5,X,A*1C\r\n",
				"$IIVHW,,T,,M,6.5,X,12.0,K*73\r\n" })
			for (byte b : s.getBytes("US-ASCII"))
				nmea.feed(b);
		assertFalse(source.measApparentWindSpeed.available);
		assertFalse(source.measApparentWindAngle.available);
		assertFalse(source.measWaterSpeed.available);
		for (byte b : "$IIVHW,,T,,M,12.0,K,,*06\r\n".getBytes("US-ASCII"))
			nmea.feed(b);
		assertTrue(source.measWaterSpeed.available);
		// With only the km/h field present, 12.0 km/h x 0.539957 gives 6.48 kn.
		assertEquals(12.0 * 0.539957, source.measWaterSpeed.getD(), 1e-9);
	}

	@Test
	public void whatNoInstrumentSendsIsWorkedOut() throws Exception {
		ActivityController<NavigActivity> navig = Robolectric.buildActivity(NavigActivity.class).setup();
		Utils.appl_type = Utils.NAV_REGATTA_PRO;
		Utils.alfaTest = true;
		// The waypoint lies due east, at bearing 90 from the GPS position below.
		navig.get().setWayPoint(43.7f, 7.4f, false); // due east of the boat
		navig.pause();
		InstrumentsActivity instruments = Robolectric.buildActivity(InstrumentsActivity.class).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.7);
		fix.setLongitude(7.27);
		fix.setBearing(70);
		fix.setSpeed(3); // 5.83 kn
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) instruments.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		NavSource source = NavSource.getInstance();
		Nmea183 nmea = new Nmea183(RuntimeEnvironment.getApplication(), source);
		String apparent = "$IIMWV,030.0,R,15.0,N,A*0A\r\n";
		for (byte b : (apparent + "$IIVHW,,T,080.0,M,6.0,N,11.1,K*44\r\n$IIHDM,080.0,M*2A\r\n").getBytes("US-ASCII"))
			nmea.feed(b);
		ShadowLooper.idleMainLooper();
		// True wind uses the GPS speed, not the log. Apparent 15 kn at 30 splits into 12.99 ahead
		// and 7.5 across; less 5.83 ahead this is 7.16 and 7.5, which gives 10.4 kn at 46 degrees.
		assertEquals(10.4, source.measTrueWindSpeed.getD(), 0.05);
		assertEquals(46, source.measTrueWindAngle.getD(), 0.5);
		// Directions add the GPS course of 70: true 70 + 46 = 116, apparent 70 + 30 = 100.
		assertEquals(116, source.measTrueWindDirection.getD(), 0.5);
		assertEquals(100, source.measApparentWindDirection.getD(), 0.5);
		// Speed made good into the wind is 5.83 x cos 46 = 4.0; towards the waypoint it is 5.83 x
		// cos(90 - 70) = 5.5.
		assertEquals(4.0, source.measVelocityMadeGood.getD(), 0.05);
		assertEquals(5.5, source.measVelocityMadeGoodOnCourse.getD(), 0.05);
		((NavPager) instruments.findViewById(R.id.navPager)).setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		// the current, ground minus water velocity, flows toward -24 (336) at 1.0 kn
		assertEquals("-24", text(instruments, 2, R.id.dft));
		// Ground (5.48 E, 1.99 N) minus water at heading 80 (5.91 E, 1.04 N) leaves -0.43 E, 0.95
		// N: 1.0 kn at about -24.
		assertEquals("1.0", text(instruments, 2, R.id.set));

		// a server's own true wind stays
		for (byte b : ("$IIMWV,060.0,T,10.2,N,A*0E\r\n" + apparent).getBytes("US-ASCII"))
			nmea.feed(b);
		assertEquals(60, source.measTrueWindAngle.getD(), 1e-9);
		assertEquals(10.2, source.measTrueWindSpeed.getD(), 1e-9);
		// The server's true wind angle of 60 plus the course of 70 gives 130.
		assertEquals(130, source.measTrueWindDirection.getD(), 1e-9);
	}
}
