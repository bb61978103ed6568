package com.dradevik.mcpeaddons;

/**
 * The host's part of the application under Robolectric: the app's own MyApplication, given the native
 * library folder that a device's installer sets and Robolectric leaves empty (Fresco's SoLoader reads it).
 */
public class HostApplication extends MyApplication {

	@Override
	public void onCreate() {
		getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
		super.onCreate();
	}
}
