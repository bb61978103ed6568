// Stand-in for OneSignal 3.x (not served by Maven Central): what the opened handler gets.
package com.onesignal;

public class OSNotificationOpenResult {
	public OSNotification notification;
}
