/*
 * Shows a splash screen that opens MainActivity and closes itself through an AsyncTask whose
 * background step does nothing. Before that step, onPreExecute initialises billing and asks
 * whether a subscription is purchased. The callback then stores IS_REMOVED_ADS as true or false in
 * PrefsStore.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;

import utils.BillingUtil;
import utils.PrefsStore;

public class SplashActivity extends Activity {

	private BillingUtil billing ;

	public SplashActivity() {
		this.billing = BillingUtil.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        new PreloadTask(this).execute();
	}





	class PreloadTask extends AsyncTask<String, String, String> {
		private Activity activity;
		PreloadTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String values) {
			super.onPostExecute(values);

			try {
				startActivity(new Intent(activity, MainActivity.class));

			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError it requests garbage collection and tries once more; a second
				// failure propagates.
				System.gc();
				startActivity(new Intent(activity, MainActivity.class));
			}

			// After a successful start the splash finishes, so pressing back in MainActivity does
			// not return to it.
			finish();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            billing.init(activity);

            billing.isPurchased(BillingClient.SkuType.SUBS,(isPurchased) -> {
                if (isPurchased){
                    PrefsStore.getInstance().put("IS_REMOVED_ADS",true);
                }else {
                    PrefsStore.getInstance().put("IS_REMOVED_ADS",false);
                }
            });
		}

	}
}
