/*
 * Reads from one L2CAP link on its own thread, passing each packet to Controller.dataReceived;
 * send writes on the same static connection.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

final class ReceiveThread extends Thread {

	public ReceiveThread (final L2CAPConnection conn) {
		connection = conn;
		start ();
	}

	public final void run () {
		try {
			// loop to wait for input
			final byte[] data = new byte[9];
			while (true) {
				// The buffer is reused, so each receive overwrites the last packet.
				connection.receive (data);
				Controller.dataReceived (data);
			}
		} catch (final Exception e) {
			e.toString ();
			Controller.onDisconnected ();
		}
	}

	public static void send (final byte[] data) throws IOException {
		connection.send (data);
	}

	static L2CAPConnection getConnection () {
		return connection;
	}

	private static L2CAPConnection connection;

}
