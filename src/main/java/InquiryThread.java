/** Separate thread for the device inquiry. */
final class InquiryThread extends Thread {

	public final void run() {
		try {
			final int code;
			// Runs the blocking inquiry off the caller's thread; 0 calls onDevicesFound, any other
			// code goes to onInquiryFailed, both under the canvas lock.
			code = BluetoothDiscovery.inquire ();
		
			synchronized (Controller.canvas) {
				switch (code) {
					case 0:
						Controller.onDevicesFound ();
						break;
	
					default:
						Controller.onInquiryFailed (code);
						break;
				}
			}
		} catch (final Exception e) {
			Controller.errorMessage = e.toString ();
			Controller.onError (1);
		}
	}
	
}
