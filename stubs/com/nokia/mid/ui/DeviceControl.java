/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulated phone has
 * no backlight to set, so setLights only keeps the level it was given.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

	private static int lightLevel;

	private DeviceControl () {
	}

	public static void setLights (final int num, final int level) {
		lightLevel = level;
	}
}
