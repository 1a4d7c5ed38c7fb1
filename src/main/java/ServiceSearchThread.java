/** Separate thread for the service search. */
final class ServiceSearchThread extends Thread {

	public final void run() {
		try {
			final int code;
			// Blocks for the whole search; 0 calls onServicesFound, any other code goes to
			// onServiceSearchFailed, both under the canvas lock.
			code = BluetoothDiscovery.searchServices ();
			
			synchronized (Controller.canvas) {
				switch (code) {
					case 0:
						Controller.onServicesFound ();
						break;
	
					default:
						Controller.onServiceSearchFailed (code);
						break;
				}
			}
		} catch (final Exception e) {
			Controller.errorMessage = e.toString ();
			Controller.onError (1);
		}
	}
	
}
