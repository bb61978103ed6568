/*
 * Screen that opens the URL given in the "WEBVIEW_URL" extra in a WebView, with the
 * "WEBVIEW_TITLE" extra shown as the toolbar title. Back, forward and refresh buttons drive the
 * WebView's history. A progress bar tracks page loading. Links with schemes other than http or
 * https are handed to other apps. The back key and the home button both finish with
 * RESULT_CANCELED.
 */
package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dradevik.mcpeaddons.R;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Stays null when no URL extra was given, which is why the click listener checks it first.
     */
    WebView webView;
    ProgressBar progressBar;
    /**
     * Set in onCreate before setupViews, so the error Toast can use it.
     */
    Context context;

    private ImageButton backButton, forwardButton, refreshButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a URL the buttons are wired but do nothing.
            if (webView == null)
                return;
            switch (v.getId()) {
                // preButton
                case R.id.web_to_pre:
                    if (webView.canGoBack())
                        webView.goBack();
                    break;

                // postButton
                case R.id.web_to_post:
                    if (webView.canGoForward())
                        webView.goForward();
                    break;

                // refreshButton
                case R.id.web_refresh:
                    webView.reload();
                    break;
            }
        }
    };

    /**
     * Needs the activity_webview layout to be set first, since every view is looked up by id.
     */
    private void setupViews() {

        // substitution to ActionBar
        setSupportActionBar(findViewById(R.id.toolbar));

        progressBar = findViewById(R.id.progress);

        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String url = getIntent().getStringExtra("WEBVIEW_URL");

        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);


        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);

        // A missing title shows as an empty toolbar title, not as "null".
        if (title == null) title = "";
        // clear app title
        getSupportActionBar().setTitle("");
        // set appbar title
        ((TextView) findViewById(R.id.txt_actionbar_title)).setText(title);

        DebugLog.logWarningSecondary(DebugLog.getTag(),"LOAD URL " + url);

        // Without a URL the WebView is neither configured nor loaded.
        if (url != null) {
            webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are enabled for pages that depend on them.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            // Overview mode and a wide viewport together zoom pages out to fit the screen width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    // The bar is hidden only at full progress, and shown again when the next page
                    // starts loading.
                    progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("WebviewActivity", "Start loading URL: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebviewActivity", "Finished loading URL: " + url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLog.logWarningSecondary(DebugLog.getTag(),"Webview Test.." + url);

                    // Schemes such as mailto: or market: go to an ACTION_VIEW intent. If no app
                    // can handle the link, the error is only printed, and the link is still
                    // reported as handled so the WebView does not load it.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Else this link is to a WebPage, use
                        // normal browser processing
                        return false;
                    }
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    Log.e("WebviewActivity", "Error: " + description);

                    // Shows the error description to the user for each failed load.
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadResource(WebView view, String url) {

                }
            });

            // Load webview
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the screen, without first stepping back in the WebView history; the
        // back button in the layout does that.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        context = this;
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home button closes the screen the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; close this screen.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
