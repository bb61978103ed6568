// Stand-in for OneSignal 3.x (not served by Maven Central): a notification's content.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
	public JSONObject additionalData;
}
