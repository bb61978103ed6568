package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The "Notifications" entry of the More tab. Push messages are switched on and off in the
 * system's notification settings of this app (OneSignal unsubscribes when they are off), so this
 * screen hands over to them and closes.
 */
public class NotificationsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent settings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else {
			settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		}
		startActivity(settings);
		finish();
	}
}
