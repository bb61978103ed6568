/*
 * Collects a report about an add-on, an add-on request or a review and sends it to the server.
 * setupViews fills a spinner of localized report types, whose list depends on whether a reviewer
 * id was passed. It also wires the submit button, which requires a non-empty contact. submitReport
 * maps the chosen label to a server type, then on a background thread picks reportReview,
 * reportAddon or reportAddonRequest from the intent extras. Each callback is posted back through
 * the main-thread handler, which shows an error, or shows a toast and closes the screen on
 * success.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class ReportActivity extends AppCompatActivity {

    public Context context;
    public EditText contactInput;
    public EditText messageInput;
    /**
     * Labels in spinner order; selectedType indexes straight into this array.
     */
    public String reportTypes[];

    /**
     * Bound to the main looper so server callbacks can touch views and finish the activity.
     */
    public Handler handler;

    public int selectedType;

    private Spinner typeSpinner;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
        setContentView(R.layout.activity_report);
        context = this;
        handler = new Handler(getMainLooper());
        // Phones stay portrait; large screens may rotate.
        if (!MyApplication.isTablet(context)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupViews();
    }

    private void setupViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String contact = contactInput.getText().toString();
                String message = messageInput.getText().toString();

                // An empty contact only shows a toast and sends nothing; the message may be empty.
                if (contact.length()==0){
                    Toast.makeText(context, getString(R.string.error_empty_feedback), Toast.LENGTH_SHORT).show();
                }else {
                    submitReport(contact,message);
                }
            }
        });

        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.report));

        // Without a reviewer id the list covers add-on reports; with one it covers review reports,
        // and "inappropriate" and "others" appear in both.
        if (getIntent().getStringExtra("REVIEWER_USERID") == null){
            reportTypes =  new String[]{
                    getString(R.string.report_copyright), getString(R.string.report_not_working), getString(R.string.report_inappropriate),
                    getString(R.string.report_others)
            };
        }else {
            reportTypes =  new String[]{
                    getString(R.string.report_inappropriate), getString(R.string.report_abusive_behavior), getString(R.string.report_impersonation),
                    getString(R.string.report_spam_and_system_abuse), getString(R.string.report_others)
            };
        }
        typeSpinner = findViewById(R.id.dd_type);
        typeSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.item_ddl_text_report, reportTypes)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Both overrides call super.getView, so dropdown rows use the same item layout as
                // the closed spinner, only with black text instead of white.
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return view;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);

                return view;
            }
        });
        typeSpinner.setSelection(0);
        // Kept equal to the initial spinner selection, so a submit without touching the spinner
        // reports the first type.
        selectedType = 0;
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to reportTypes, since the adapter was built from that
                // array.
                selectedType = position;
                DebugLog.logWarn(DebugLog.getTag(),"Selected... "+reportTypes[selectedType]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        contactInput = findViewById(R.id.etxt_address);
        messageInput = findViewById(R.id.etxt_message);
    }

    /**
     * Routes by intent extras: ADDON_ID with REVIEWER_USERID reports a review, ADDON_ID alone
     * reports the add-on, and otherwise REQUEST_ID reports an add-on request. With none of them
     * nothing is sent and the screen stays open.
     */
    public void submitReport(String contact,String message) {
        DebugLog.logWarn(DebugLog.getTag(),"Type : "+ reportTypes[selectedType]+", "+contact+", "+message);
        final String addonId = getIntent().getStringExtra("ADDON_ID");
        final String requestId = getIntent().getStringExtra("REQUEST_ID");
        final String reviewerUserId = getIntent().getStringExtra("REVIEWER_USERID");

        final HashMap data = new HashMap();
        data.put("contact",contact);
        if (message!=null){
            data.put("message",message);
        }
        // Reverse lookup from localized label to server value; for example the label of
        // report_others gives "other". If two resources share the same text, the later put wins.
        HashMap typeByLabel = new HashMap();
        typeByLabel.put(this.getString(R.string.report_copyright),"copyright");
        typeByLabel.put(this.getString(R.string.report_not_working),"not working");
        typeByLabel.put(this.getString(R.string.report_inappropriate),"inappropriate");
        typeByLabel.put(this.getString(R.string.report_abusive_behavior),"abuse");
        typeByLabel.put(this.getString(R.string.report_impersonation),"impersonation");
        typeByLabel.put(this.getString(R.string.report_spam_and_system_abuse),"spam");
        typeByLabel.put(this.getString(R.string.report_others),"other");

        data.put("type",String.valueOf(typeByLabel.get(reportTypes[selectedType])));
        // Network calls run off the main thread; results come back through handler.
        new Thread(){
            @Override
            public void run() {
                if (addonId!= null){
                    if (reviewerUserId != null){


                        Gson gson = new Gson();
                        // Single-quoted JSON is accepted by Gson's lenient parsing; a type of
                        // "spam" becomes a map with type = spam for the analytics event.
                        String paramJson = "{'type':'"+String.valueOf(data.get("type"))+"'}";
                        Map paramObject = gson.fromJson(paramJson, Map.class);
                        AnalyticsTracker.getInstance().logCustomEvent("Report send",paramObject);
                        AccountManager.getInstance().reportReview(addonId, reviewerUserId, data, new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, final String cursor, final Object response) {
                                // Posted to the main thread because Toast, showError and finish
                                // need it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!success){

                                            // On failure the response is expected to be a
                                            // JSONObject describing the error.
                                            UiUtils.showError(context,(JSONObject) response);
                                        }else {
                                            String message = "Reported. Thank you!";
                                            // The server's "message" replaces the default; if the
                                            // key is absent, JSONObject.get throws and the default
                                            // text remains.
                                            try {
                                                message = String.valueOf(((JSONObject)response).get("message"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    }else {
                        AccountManager.getInstance().reportAddon(addonId, data, new AccountManager.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, final String cursor, final Object response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!success){
                                            UiUtils.showError(context,(JSONObject) response);
                                        }else {
                                            // Unlike the review path, success here shows the local
                                            // resource string rather than a server message.
                                            Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    }

                }else if (requestId!=null){
                    // Reached only when no ADDON_ID was passed.
                    AccountManager.getInstance().reportAddonRequest(requestId, data, new AccountManager.ResponseCallback() {
                        @Override
                        public void onResponse(final boolean success, final String cursor, final Object response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!success){
                                        UiUtils.showError(context,(JSONObject) response);
                                    }else {
                                        Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            });
                        }
                    });
                }

            }
        }.start();
    }
}
