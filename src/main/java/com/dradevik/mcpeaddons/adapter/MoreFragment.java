/*
 * Builds a settings-style screen: onCreateView inflates the layout, gets Firebase Remote Config
 * only when Play services are available, sets up the billing helper and wires each option row.
 * Remote config values decide whether the add-on request row is hidden, whether the event row
 * shows and with what title, and which help and tutorial pages open, with built-in fallbacks when
 * a value is missing or empty. updateFromRemoteConfig re-applies these values on resume, after a
 * pull-to-refresh, and after an OK result for request code 999. A successful remove-ads purchase
 * offers to restart the app, and a valid Google login session gets a Google API client attached to
 * the host activity.
 */
package com.dradevik.mcpeaddons.adapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.AddonParser;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.NotificationsActivity;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.SplashActivity;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.request.RequestAddonsFormActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import utils.BillingUtil;
import utils.DebugLog;
import utils.WebviewActivity;

/**
 * BillingUtil gets this fragment as its purchases listener in onCreateView and as the purchase
 * callback in launchPurchase.
 */
public class MoreFragment extends Fragment implements PurchasesUpdatedListener, BillingUtil.PurchaseCallback {

    /**
     * onDestroy dismisses this if it is still showing.
     */
    public ProgressDialog progressDialog;


    /**
     * Every reader either checks it for null or catches the exception a null value causes.
     */
    public FirebaseRemoteConfig remoteConfig;
    private View addonRequestView;
    private View eventView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Set first in onCreateView; click handlers, toasts and dialogs all build on it.
     */
    public Context context;

    /**
     * Given to enableAutoManage; shows the failure message in a long toast.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = result -> {
        DebugLog.logDebug(DebugLog.getTag(),"Google Sign Result.. Failed.." + result.getErrorMessage());
        Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
    };

    private void connectGoogleSignIn(){

        // Only a valid session whose provider is exactly "google" gets a client; other providers
        // skip this setup.
        if (AccountManager.getInstance().isSessionValid() && AccountManager.getInstance().getLoginProvider().contentEquals("google")){
            try{

                // enableAutoManage ties the client to the host activity's lifecycle; the options
                // ask for an ID token for the web client ID and for the email.
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                        .enableAutoManage(getActivity(), connectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build())
                        .build();

                // AccountManager receives the client before connect is called, so it holds it even
                // while the connection is pending.
                AccountManager.getInstance().connectGoogleApi(googleApiClient);

                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }catch (IllegalStateException e){
                // enableAutoManage throws IllegalStateException when the activity already manages
                // a client with the same ID; it is only logged, so setup is skipped.
                e.printStackTrace();
            }
        }
    }

    private BillingUtil billingHelper= BillingUtil.getInstance();

    private void launchRemoveAdsPurchase(){
        // Starts a subscription ("subs") purchase flow for a single product ID.
        billingHelper.launchPurchase("subs", Collections.singletonList("a28.mcpe.removedads"), this);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {

        // Runs one second after the pull. updateFromRemoteConfig clears the spinner before
        // applying values, so the indicator ends about 1000 ms after the swipe.
        refreshLayout.postDelayed(() -> {

            refreshLayout.setRefreshing(true);

            updateFromRemoteConfig();


        },1000);
    };



    private void updateFromRemoteConfig(){

        if (refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }

        // remoteConfig stays null when AdsManager reports the services unavailable, and then
        // nothing on screen changes here.
        if (remoteConfig != null){


            // This branch only hides the row; a later false value does not show it again on this
            // view.
            if (ConfigUtils.toBoolean(remoteConfig.getValue("addon_request_hidden").asDouble()) && addonRequestView != null){
                addonRequestView.setVisibility(View.GONE);
            }

            try {

                // Parses the JSON string under "event_infomation" into an event; malformed JSON
                // throws, is caught below, and the event row keeps its current state.
                EventManager.getInstance().setEvent(AddonParser.parse(new JSONObject(remoteConfig.getValue("event_infomation").asString())));

                DebugLog.logDebug(DebugLog.getTag(),"Event check from more");

                // Unlike the check in bindOptions, this also sets VISIBLE, so a row hidden earlier
                // returns once the event becomes showable.
                if (!EventManager.getInstance().shouldShow()){
                    eventView.setVisibility(View.GONE);
                }else{
                    eventView.setVisibility(View.VISIBLE);

                    TextView eventTextView = eventView.findViewById(R.id.option_event_title);
                    eventTextView.setText(EventManager.getInstance().getTitle());
                }



            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after remoteConfig is assigned, because the event check at bind time reads it.
     */
    private void bindOptions(View view){
        view.findViewById(R.id.option_purchase).setOnClickListener(v->{
            launchRemoveAdsPurchase();
        });

        view.findViewById(R.id.option_help).setOnClickListener(v->{

            Intent webViewIntent = new Intent(context, WebviewActivity.class);

            webViewIntent.putExtra("WEBVIEW_TITLE","Help");

            String helpURL = null;

            try {

                DebugLog.logDebug(DebugLog.getTag(),"Fetch..... " +remoteConfig.getValue("info_url").asString());

                helpURL = remoteConfig.getValue("info_url").asString();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Falls back to the built-in help page when remoteConfig is null (the
            // NullPointerException lands in the catch) or the value is empty.
            if (helpURL == null || helpURL.length() == 0){
                helpURL = "https://storage.example/minecraft/help.html";
            }


            webViewIntent.putExtra("WEBVIEW_URL", helpURL);
            startActivity(webViewIntent);
        });

        view.findViewById(R.id.option_notifications).setOnClickListener(v-> startActivity(new Intent(context, NotificationsActivity.class)));

        // Kept in a field so updateFromRemoteConfig can hide it later.
        addonRequestView = view.findViewById(R.id.option_request_addon);
        addonRequestView.setOnClickListener(v-> startActivity(new Intent(context, RequestAddonsFormActivity.class)));

        View tutorialView = view.findViewById(R.id.option_tutorial);


        try {
            // Shows the installed versionName; if the package lookup fails, the label is hidden
            // instead.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            ((TextView)view.findViewById(R.id.version_string)).setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            view.findViewById(R.id.version_string).setVisibility(View.GONE);
        }

        tutorialView.setOnClickListener(v->{
            String url = null;
            String DEFAULT_URL = "https://storage.example/minecraft/mcpe.html";
            Intent webViewIntent = new Intent(context, WebviewActivity.class);

            webViewIntent.putExtra("WEBVIEW_TITLE","Tutorial");

            try {

                DebugLog.logDebug(DebugLog.getTag(),"Fetch..... " +remoteConfig.getValue("tutorial_url").asString());

                url = remoteConfig.getValue("tutorial_url").asString();

            }catch (NullPointerException e){
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Same fallback as help: a null remoteConfig or an empty value opens DEFAULT_URL.
            if (url == null || url.length() == 0){
                url = DEFAULT_URL;
            }

            webViewIntent.putExtra("WEBVIEW_URL", url);
            startActivity(webViewIntent);
        });

        // Stored so updateFromRemoteConfig can toggle its visibility and title.
        eventView = view.findViewById(R.id.option_event);

        eventView.setOnClickListener(v->{
            EventManager.getInstance().open(context);
        });


        if (remoteConfig!= null){

            try {

                EventManager.getInstance().setEvent(AddonParser.parse(new JSONObject(remoteConfig.getValue("event_infomation").asString())));

                DebugLog.logDebug(DebugLog.getTag(),"Event check from more");

                if (!EventManager.getInstance().shouldShow()){
                    view.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else{

                    TextView eventTextView = view.findViewById(R.id.option_event_title);

                    eventTextView.setText(EventManager.getInstance().getTitle());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Assigned before the listener can fire and before updateFromRemoteConfig first runs; that
        // method dereferences it without a null check.
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // This runs after the shouldShow check above and sets the event row by shouldShow again,
        // so a shown row opens the event (open asks shouldShow too).
        updateFromRemoteConfig();
    }

    private void updateSubscriptionVisibility(View view){
        // The answer arrives through a callback: the purchase row is hidden when the subscription
        // is owned and shown otherwise.
        billingHelper.isPurchased("subs", purchased -> {
           view.findViewById(R.id.option_purchase).setVisibility(purchased ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        // Only an OK response with at least one purchase is handled, and only the first purchase
        // in the list goes to handlePurchase; cancelled or failed flows are ignored.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0){
            Purchase purchase = purchases.get(0);
            billingHelper.handlePurchase(purchase);
        }
    }

    @Override
    public void onResult(boolean success) {
        // Only success shows the restart dialog; the negative button just dismisses it.
        if (success){
            new MaterialDialog.Builder(context)
                    .title(R.string.restart_app)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText("OK")
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        // Schedule a relaunch of the splash screen, then kill the process
                        Intent mainIntent = new Intent(context, SplashActivity.class);
                        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request
                        // code. The RTC alarm fires 100 ms from now, after System.exit has ended
                        // the process.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    })
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningSecondary(DebugLog.getTag(),"Activity Result..." + data + ", " + requestCode);

        // Only RESULT_OK with request code 999 re-applies the config and retries Google setup; any
        // other result is only logged.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == 999){
                updateFromRemoteConfig();
                connectGoogleSignIn();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        context = getContext();

        if (AdsManager.getInstance().isPlayServicesAvailable(context)){

            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // Billing is initialised and given this listener before updateSubscriptionVisibility asks
        // whether the subscription is owned.
        billingHelper.init(getActivity());
        billingHelper.setListener(this);

        updateSubscriptionVisibility(rootView);

        bindOptions(rootView);

        // Runs last, once the view is bound; enableAutoManage needs the host activity.
        connectGoogleSignIn();

        return rootView;
    }


    @Override
    public void onDestroy() {

        // The dialog is dismissed before super.onDestroy so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, including the first one right after onCreateView.
        updateFromRemoteConfig();
        DebugLog.logDebug(DebugLog.getTag(),"Resume.. bookmark");
    }

    /**
     * onStart and onStop only call through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
