/*
 * Tests that a new Firebase push token reaches the server, for a device with no sign-in and for a
 * signed-in user. It also tests that the Facebook re-authorisation prompt leads to a login whose
 * new token is stored. setUp points the app at ApiServer, gives AccountManager the application
 * context, sets an ANDROID_ID and clears AccountManager's static userId so that no earlier sign-in
 * carries over. stored() reads back the server's record through updateUser, whose answer holds
 * that record.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;

import com.dradevik.mcpeaddons.fcm.MyFirebaseMessagingService;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import apistandin.ApiServer;
import utils.AppRuntimeException;

/** A new push token reaching the server, and the Facebook re-authorisation, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenJobsTest {

	private ApiServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = JobsTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		AccountManager.getInstance().setContext(app);
		// a device has an ANDROID_ID; the host has none until it is set
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7d2b4680");
		// userId is static, so without this reset it would keep the value left by an earlier test.
		JobsTestSupport.reset(AccountManager.class, "userId");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void signIn(String provider) {
		JobsTestSupport.signIn(app, "u1", provider);
	}

	/** What the stand-in server holds for this device, or for the signed-in user: PUT /user answers with it. */
	private static JSONObject stored() {
		HashMap<String, Object> device = new HashMap<>();
		device.put("android_id", AccountManager.getDeviceToken());
		Object[] record = new Object[1];
		// stored() returns whatever the callback has set by the time updateUser returns, and the
		// cast then expects a JSONObject there.
		AccountManager.getInstance().updateUser(device, (success, cursor, data) -> record[0] = data);
		return (JSONObject) record[0];
	}

	private static void newToken(String token) {
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// The NEW_TOKEN action with a "token" extra hands the token to the service the way the
		// messaging library delivers one.
		service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
	}

	@Test
	public void newPushTokenReplacesTheLastOneOnTheDeviceAndTheUser() throws Exception {
		newToken("fcm-token-1");
		newToken("fcm-token-2");
		// Two tokens in a row leave only the latest one: the array holds fcm-token-2 alone.
		assertEquals("[\"fcm-token-2\"]", stored().getJSONArray("registration_tokens").toString());

		// Once signed in, the record read back is the user's, and after two more tokens it also
		// holds only the last one.
		signIn("google");
		newToken("fcm-token-3");
		newToken("fcm-token-4");
		assertEquals("[\"fcm-token-4\"]", stored().getJSONArray("registration_tokens").toString());
	}

	@Test
	public void allowAccessOpensTheFacebookLoginAndItsSuccessSendsTheNewToken() throws Exception {
		signIn("facebook");
		long now = System.currentTimeMillis();
		// The current token expires a day from now, while its data access expiry passed one second
		// ago. The renewed token below has both a day ahead.
		AccessToken.setCurrentAccessToken(new AccessToken("old-token", "000000000000000", "fb1", Arrays.asList("email"), null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now + 86400000L), new Date(now), new Date(now - 1000)));
		// MainActivity as its onCreate leaves it when the tamper check refuses; its later work runs from there
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		assertThrows(AppRuntimeException.class, controller::create);
		MainActivity main = controller.get();
		Method check = MainActivity.class.getDeclaredMethod("checkFacebookReauth");
		check.setAccessible(true);
		check.invoke(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// One click both dismisses the dialog and starts FacebookActivity for a result, as the
		// next asserts check.
		dialog.findViewById(R.id.dialog_popup_reauth).performClick();

		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		assertFalse(dialog.isShowing());

		// FacebookActivity answers with the request it was given and a new token
		Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken renewed = new AccessToken("new-token", "000000000000000", "fb1", Arrays.asList("email"), null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now + 86400000L), new Date(now), new Date(now + 86400000L));
		// LoginClient.Result.createTokenResult is not public, so reflection is used to build the
		// result FacebookActivity would return for this request.
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		tokenResult.setAccessible(true);
		Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, renewed));
		// receiveResult delivers the login intent's answer to main's onActivityResult with
		// RESULT_OK.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, result);

		// The success toast appears once the renewed token has been handled, so the loop waits up
		// to 100 steps for it before the server record is checked.
		JobsTestSupport.waitFor(() -> app.getString(R.string.dialog_reauth_success).equals(ShadowToast.getTextOfLatestToast()), 100);
		assertEquals(app.getString(R.string.dialog_reauth_success), ShadowToast.getTextOfLatestToast());
		assertEquals("new-token", stored().getString("access_token"));
	}
}
