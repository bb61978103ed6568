// Stand-in for OneSignal 3.x (not served by Maven Central): a received notification.
package com.onesignal;

public class OSNotification {
	public OSNotificationPayload payload = new OSNotificationPayload();
}
