/*
 * Stand-in for the boat's instrument server (a device, not rebuilt). It listens on this machine
 * (127.0.0.1) at the port given and sends every client that connects the bytes of the file given
 * (NMEA 0183 lines ending CR LF, or Nexus packets), again and again with a pause of one second,
 * until the client goes away. Point the app's preferences at it: InstrumentsServerType nmea_183
 * or nexus, InstrumentsServerAddress 127.0.0.1, InstrumentsServerPort the port.
 *
 * Run: java stubs/host/InstrumentServer.java PORT FILE
 *      e.g. java stubs/host/InstrumentServer.java 10110 stubs/host/instruments.nmea
 */

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class InstrumentServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java InstrumentServer.java PORT FILE");
			System.exit(2);
		}
		final byte[] data = Files.readAllBytes(Paths.get(args[1]));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			final Socket client = server.accept();
			new Thread(() -> {
				try (Socket s = client) {
					OutputStream out = s.getOutputStream();
					while (true) {
						out.write(data);
						out.flush();
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					// the client went away
				}
			}).start();
		}
	}
}
