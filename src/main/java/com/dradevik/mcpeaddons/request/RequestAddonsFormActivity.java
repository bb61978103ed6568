/*
 * Form for requesting a new addon or editing an existing request: the user fills in contact,
 * title, description, URL and one of three categories, and the right-hand button submits it.
 * onCreate sets the context and handler, then setupViews finds the inputs and builds the spinner.
 * fillFormFromIntent then overwrites them from an "EXTRA_INFO" map, and an "id" in that map
 * switches submission from posting a new request to updating that one. submitRequest collects the
 * fields on a worker thread and calls the account manager; its callbacks hide the progress dialog
 * and, on success, show a toast and close the screen, all through the main-looper handler.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.AdsManager;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.AppConfig;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.UiUtils;
import utils.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestAddonsFormActivity extends Activity {
    /**
     * Spinner labels, in the same order as the codes "mcworld", "mcpack" and "other" that the
     * selection listener maps positions to.
     */
    public String[] categories;
    /**
     * Category code sent with the request; it starts as "mcpack" and then follows the spinner.
     */
    public String category;
    /**
     * Null for a new request; set from the intent's "id" so that submitRequest updates that
     * request instead.
     */
    public String addonId;

    public EditText contactInput;
    public EditText titleInput;
    public EditText descriptionInput;
    public EditText urlInput;
    private Spinner categorySpinner;

    public Context context;
    /**
     * Main-looper handler; all dialog, toast, error and finish work is posted through it.
     */
    public Handler handler;
    private FirebaseRemoteConfig remoteConfig;

    public ProgressDialog progressDialog;

    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a valid session the tap does nothing and shows nothing.
                if (!AccountManager.getInstance().isSessionValid())
                    return;

                submitRequest();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.request_write_form_title));

        contactInput = findViewById(R.id.etxt_contact);
        titleInput = findViewById(R.id.etxt_title);
        descriptionInput = findViewById(R.id.etxt_desc);
        urlInput = findViewById(R.id.etxt_url);

        setupCategorySpinner();
    }

    /**
     * Must run after setupViews, because it writes into the inputs and spinner found there and
     * overrides the default category.
     */
    private void fillFormFromIntent() {
        if (getIntent().hasExtra("EXTRA_INFO")) {
            DebugLog.logDebug(DebugLog.getTag(), "WHERE IS.... 1");
            HashMap addonInfo = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
            DebugLog.logDebug(DebugLog.getTag(), "WHERE IS.... 2 " + addonInfo);

            if (addonInfo.containsKey("id")) {
                addonId = String.valueOf(addonInfo.get("id"));
            }
            if (addonInfo.containsKey("contact")) {
                contactInput.setText(String.valueOf(addonInfo.get("contact")));
            }
            if (addonInfo.containsKey("title")) {
                titleInput.setText(String.valueOf(addonInfo.get("title")));
            }
            if (addonInfo.containsKey("description")) {
                descriptionInput.setText(String.valueOf(addonInfo.get("description")));
            }
            if (addonInfo.containsKey("url")) {
                urlInput.setText(String.valueOf(addonInfo.get("url")));
            }
            if (addonInfo.containsKey("category")) {
                String categoryName = String.valueOf(addonInfo.get("category"));

                // Looks for the label equal to the stored category. Example: a value equal to
                // categories[2] stops the loop at 2 and selects it. A value that matches no label
                // leaves the index at 3, which is not below the spinner's three items, so the
                // default selection stays.
                int selectedIndex = 0;
                if (categories != null && categorySpinner != null) {
                    for (String name : categories) {
                        if (name.contentEquals(categoryName))
                            break;
                        selectedIndex++;
                    }

                    if (selectedIndex < categorySpinner.getCount())
                        categorySpinner.setSelection(selectedIndex);

                }
                // category keeps the raw value even when no label matched; if the spinner later
                // reports a selection, its listener replaces it with that position's code.
                this.category = categoryName;
            }

            DebugLog.logDebug(DebugLog.getTag(), "WHERE IS.... 3");
        }
    }

    /**
     * The adapter uses the context field, so onCreate must set context before it calls setupViews.
     */
    private void setupCategorySpinner() {
        categories = new String[3];

        categories[0] = getString(R.string
                .filter_request_addon_category_mcworld);
        categories[1] = getString(R.string
                .filter_request_addon_category_mcpack);
        categories[2] = getString(R.string
                .filter_request_addon_category_other);

        if (categorySpinner == null)
            categorySpinner = findViewById(R.id.dd_category);

        // This default code matches the default selection at position 1.
        category = "mcpack";

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout
                .item_ddl_text, categories);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setSelection(1);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Positions outside 0 to 2 leave category unchanged.
                if (position == 0) {
                    category = "mcworld";
                } else if (position == 1) {
                    category = "mcpack";
                } else if (position == 2) {
                    category = "other";
                }

                DebugLog.logDebug(DebugLog.getTag(), "Selected... " + categories[position] + " :: " +
                        category);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Creates the dialog on first use with the activity context and shows it on the main thread;
     * an IllegalArgumentException there is only logged.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new
                                ProgressDialog(RequestAddonsFormActivity.this
                                .context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style
                                .Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows progress, then builds the request map on a new thread: category whenever it is
     * non-null, and each text field only when it is not empty. With addonId null it posts a new
     * request; otherwise it updates that id, passing false as the third argument. Both callbacks
     * hide the progress first. On failure the response must be a JSONObject to be shown as an
     * error; on success a toast appears and the activity finishes.
     */
    public void submitRequest() {
        showProgress();

        new Thread() {
            @Override
            public void run() {
                HashMap<String, Object> request = new HashMap<>();

                if (category != null)
                    request.put("category", category);

                if (titleInput.getText().length() > 0)
                    request.put("title", titleInput.getText().toString());

                if (descriptionInput.getText().length() > 0) {
                    request.put("description", descriptionInput.getText()
                            .toString());
                }

                if (contactInput.getText().length() > 0) {
                    request.put("contact", contactInput.getText()
                            .toString());
                }

                if (urlInput.getText().length() > 0) {
                    request.put("url", urlInput.getText()
                            .toString());
                }

                if (addonId == null) {
                    AccountManager.getInstance().postAddonRequest(request,
                            new AccountManager.ResponseCallback() {
                                @Override
                                public void onResponse(boolean success,
                                                       String message, Object
                                                               response) {
                                    if (!success) {
                                        hideProgress();
                                        // Posted after the dismiss that hideProgress queues on the
                                        // same handler, so the dialog closes before the error
                                        // appears.
                                        handler.post(() -> UiUtils.showError(context, (JSONObject) response));
                                        return;
                                    }

                                    hideProgress();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, getString
                                                    (R.string
                                                            .toast_success_requst_upload), Toast.LENGTH_SHORT)
                                                    .show();
                                            finish();
                                        }
                                    });
                                }
                            });
                } else {
                    AccountManager.getInstance().updateRequest(addonId, request,
                            false, new AccountManager.ResponseCallback() {
                                @Override
                                public void onResponse(boolean success,
                                                       String message, Object
                                                               response) {
                                    if (!success) {
                                        hideProgress();
                                        handler.post(() -> UiUtils.showError(context, (JSONObject) response));
                                        return;
                                    }

                                    hideProgress();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, getString
                                                    (R.string
                                                            .toast_success_requst_upload), Toast.LENGTH_SHORT)
                                                    .show();
                                            finish();
                                        }
                                    });
                                }
                            });
                }
            }
        }.start();
    }

    /**
     * Uses the same handler as showProgress, so a show posted earlier always runs before this
     * dismiss. If no dialog exists yet, it creates one so that dismiss has an object to act on.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new
                                ProgressDialog(RequestAddonsFormActivity.this
                                .context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style
                                .Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningSecondary(DebugLog.getTag(),
                "Activity Result : " +
                        requestCode + ", " + resultCode + ", " + data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_addon_form);
        // Must be set before setupViews, whose spinner adapter and dialogs use this context.
        context = RequestAddonsFormActivity.this;

        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(getMainLooper());

        getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        setupViews();
        // Runs after setupViews so that values from the intent replace the form defaults.
        fillFormFromIntent();

        if (AppConfig.adsEnabled) {
            // The ratio is the remote "ad_fullscreen_ratio_request_form" value, or 1 when remote
            // config was not set up because Play services are missing.
            double ratio = remoteConfig != null ?
                    remoteConfig.getValue("ad_fullscreen_ratio_request_form").asDouble() : 1;
            MainActivity.showInterstitial(ratio, new MainActivity.AdDismissListener() {
                @Override
                public void onDismiss() {
                    DebugLog.logDebug(DebugLog.getTag(), "Interstitial Ads dismissed..");
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing before the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
