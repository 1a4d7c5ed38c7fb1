/** Separate thread for the setup step. */
final class SetupThread extends Thread {

	public final void run() {
		try {
			final int code;
			// Runs Controller.setup off the caller's thread; 0 reports onConnected, other codes go
			// to onError, and an exception reports code 1.
			code = Controller.setup ();
			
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
			Controller.errorMessage = e.toString ();
			Controller.onError (1);
		}
	}
	
}
