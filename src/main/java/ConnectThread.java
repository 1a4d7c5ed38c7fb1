/*
 * Connects to the first service record found and reports the result to Controller under the canvas
 * lock: onConnected on 0, onError with the code otherwise.
 */
import javax.bluetooth.ServiceRecord;

/** Separate thread for device communication. */
final class ConnectThread extends Thread {

	public final void run() {
		try {
			final int code;
			code = BluetoothDiscovery.connect (
					(ServiceRecord) BluetoothDiscovery.serviceRecords.elementAt (0));
			
			synchronized (Controller.canvas) {
				switch (code) {
					case 0:
						Controller.onConnected ();
						break;
	
					default:
						Controller.onError (code);
						break;
				}
			}
		} catch (final Exception e) {
			// Any exception, such as an empty record list, reports code 1.
			Controller.errorMessage = e.toString ();
			Controller.onError (1);
		}
	}
	
}
