/*
 * Creates a new AudioMessager bound to the given result handler on each call.
 */
package com.melritra.audio;

public class DeviceFactory {
	public static final AudioMessager getController(AudioHandler uiHandler) {
		return new AudioMessager(uiHandler);
	}
}
