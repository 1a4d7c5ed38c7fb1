/*
 * Finds nearby phones over Bluetooth, searches each one for a single service UUID, and opens an
 * L2CAP link to a found record. Callers run the static inquire, then searchServices, then connect.
 * The first two start an asynchronous JSR-82 operation and block on the one listener instance
 * until its callbacks fill the shared static vectors, set a done flag and notify.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/** Bluetooth device inquiry, service search and connection. */
public final class BluetoothDiscovery implements DiscoveryListener {

	private BluetoothDiscovery () {
		devices = new Vector ();
		serviceRecords = new Vector ();
	}

	/**
	 * Returns 0 when at least one phone was found, 10 on a Bluetooth state error, 15 when the
	 * inquiry was terminated and 13 when none was found. Controller.errorMessage holds the
	 * exception text for 10 and is null otherwise.
	 */
	public static final int inquire () {
		final LocalDevice localDevice;
		try {
			localDevice = LocalDevice.getLocalDevice ();
			localDevice.setDiscoverable (DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (final BluetoothStateException e) {
			Controller.errorMessage = e.toString ();
			return 10;
		}
		
		agent = localDevice.getDiscoveryAgent ();
		listener = new BluetoothDiscovery ();
		
		try {
			// startInquiry is called while this thread holds the listener lock, so the callback's
			// synchronized notify cannot run until this thread is inside wait.
			synchronized (listener) {
				inquiryDone = false;
				agent.startInquiry (
						DiscoveryAgent.GIAC,
						listener);
	
				while (!inquiryDone) {
					try {
						listener.wait ();
					} catch (final InterruptedException e) {}
				}
	
				if (inquiryError) {
					Controller.errorMessage = null;
					return 15;
				}
			}
		} catch (final BluetoothStateException e) {
			Controller.errorMessage = e.toString ();
			return 10;
		}
		
		if (devices.size () == 0) {
			Controller.errorMessage = null;
			return 13;
		}
		
		Controller.errorMessage = null;
		return 0;
	}

	/**
	 * Needs a prior inquire, which sets agent, listener and devices. Devices are searched one at a
	 * time; it returns 15 at the first terminated search, 10 on a state error, 14 when no record
	 * came back, else 0.
	 */
	public static final int searchServices () {
		searchId = -1;
		try {
			for (final Enumeration e = devices.elements (); e.hasMoreElements ();) {
				final RemoteDevice device = (RemoteDevice) e.nextElement ();
				synchronized (listener) {
					searchDone = false;
					final int[] attrSet = new int[3];
					// Attributes fetched for each matching record in addition to the default ones.
					attrSet[0] = 0x100;
					attrSet[1] = 0x101;
					attrSet[2] = 0x102;
					searchId = agent.searchServices (
							attrSet,
							new UUID[] { new UUID ("a2299ad033ac11ddbd110800200c9a66", false) },
							device,
							listener);
		
					while (!searchDone) {
						try {
							listener.wait ();
						} catch (final InterruptedException ex) {}
					}
		
					if (searchError) {
						Controller.errorMessage = null;
						return 15;
					}
				}
			}
		} catch (final BluetoothStateException e) {
			Controller.errorMessage = e.toString ();
			return 10;
		}
		
		if (serviceRecords.size () == 0) {
			Controller.errorMessage = null;
			return 14;
		}
		
		Controller.errorMessage = null;
		return 0;
	}

	/**
	 * Opens the record's URL without authentication or encryption. An IOException returns 12; a
	 * connection that is not L2CAP fails the cast and returns 1. ReceiveThread starts itself on
	 * construction.
	 */
	public static int connect (final ServiceRecord serviceRecord) {
		try {
			final L2CAPConnection c = (L2CAPConnection) Connector.open (
					serviceRecord.getConnectionURL (ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			Controller.receiver = new ReceiveThread (c);
			Controller.errorMessage = null;
			return 0;
		} catch (final IOException e) {
			Controller.errorMessage = "Connector.open: " + e.toString ();
			return 12;
		} catch (final Exception e) {
			Controller.errorMessage = e.toString ();
			return 1;
		}
	}

	public final void deviceDiscovered (
		final RemoteDevice remoteDevice,
		final DeviceClass deviceClass) {
		
		// 0x200: major device class "phone"
		if (deviceClass.getMajorDeviceClass () == 0x200 &&
				!devices.contains (remoteDevice)) {
			
			devices.addElement (remoteDevice);
		}
	}

	public final void servicesDiscovered (
		final int transID,
		final ServiceRecord[] serviceRecords) {
		
		// The parameter hides the static vector, hence the class-qualified name; each batch is
		// appended last element first.
		for (int i = serviceRecords.length; --i >= 0; ) {
			BluetoothDiscovery.serviceRecords.addElement (serviceRecords[i]);
		}
	}

	public final void inquiryCompleted (final int discType) {
		inquiryDone = true;
		// Only a terminated inquiry counts as a failure; any other discType leaves the flag false.
		inquiryError = (discType == DiscoveryListener.INQUIRY_TERMINATED);
		synchronized (this) {
			notify ();
		}
	}

	public final void serviceSearchCompleted (
		final int transID,
		final int respCode) {
		
		searchId = -1;
		searchDone = true;
		// Only a terminated search counts as a failure, so a device with no matching records just
		// moves the loop on to the next device.
		searchError = (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED);
		synchronized (this) {
			notify ();
		}
	}

	private static DiscoveryAgent agent;
	private static DiscoveryListener listener;
	private static volatile boolean inquiryDone;
	private static volatile int searchId;
	private static volatile boolean searchDone;
	private static volatile boolean inquiryError;
	private static volatile boolean searchError;
	private static Vector devices;
	public static Vector serviceRecords;
	
}
