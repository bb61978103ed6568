// Stand-in for OneSignal 3.x (not served by Maven Central): the startInit(..)...init() chain and the
// notification handlers. There is no push service here, so no notification arrives unless a caller
// (a test) hands one in with deliverNotification.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

	public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

	public interface NotificationOpenedHandler {
		void notificationOpened(OSNotificationOpenResult result);
	}

	public interface NotificationReceivedHandler {
		void notificationReceived(OSNotification notification);
	}

	private static Builder initialized;

	public static Builder startInit(Context context) {
		return new Builder();
	}

	/**
	 * Hands a notification carrying additionalData to the handlers that init() registered: the
	 * received handler always, the opened handler when the user tapped it.
	 */
	public static void deliverNotification(JSONObject additionalData, boolean opened) {
		Builder b = initialized;
		if (b == null) {
			return;
		}
		OSNotification notification = new OSNotification();
		notification.payload.additionalData = additionalData;
		if (b.receivedHandler != null) {
			b.receivedHandler.notificationReceived(notification);
		}
		if (opened && b.openedHandler != null) {
			OSNotificationOpenResult result = new OSNotificationOpenResult();
			result.notification = notification;
			b.openedHandler.notificationOpened(result);
		}
	}

	public static class Builder {
		private NotificationOpenedHandler openedHandler;
		private NotificationReceivedHandler receivedHandler;

		public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
			return this;
		}

		public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
			openedHandler = handler;
			return this;
		}

		public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
			receivedHandler = handler;
			return this;
		}

		public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
			return this;
		}

		public void init() {
			initialized = this;
		}
	}
}
