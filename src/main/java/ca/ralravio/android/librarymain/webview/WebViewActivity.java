/*
 * Opens a URL in a WebView under a toolbar that shows a given title. launch, also used by openHelp
 * and openTerms, puts the URL and title into the intent, and onCreate reads them back. onCreate
 * then configures the WebView with JavaScript on and storage, caching, file access and password
 * saving off, and loads the page. The toolbar home arrow goes back in the same way as the back
 * key.
 */
package ca.ralravio.android.librarymain.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.R;

public class WebViewActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(WebViewActivity.class);

    public static final String EXTRA_WEB_URL = "REQUEST_WEB_URL";
    public static final String EXTRA_TITLE = "REQUEST_TITLE";

    private WebView webView;
    /**
     * Loaded only when the intent carries no extras at all.
     */
    private String url = "https://app.company.example/";
    private String title = "";

    /**
     * Both helpers go through launch so the extras use the same keys onCreate reads; their pages
     * are the backend's, under static/ on the API base URL.
     */
    public static void openHelp(Activity activity) {
        launch(activity,
                ApiClient.baseUrl + "static/faq.html",
                activity.getResources().getString(R.string.help));
    }

    public static void openTerms(Activity activity) {
        launch(activity,
                ApiClient.baseUrl + "static/terms.html",
                activity.getResources().getString(R.string.terms));
    }

    public static void launch(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_WEB_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A bundle missing either key yields null here in place of the default.
            url = bundle.getString(EXTRA_WEB_URL);
            title = bundle.getString(EXTRA_TITLE);
        }

        webView = findViewById(R.id.webview);
        // JavaScript is the only capability left on; the settings after it turn off DOM and
        // database storage, the app cache, access from and to file: URLs, and saved passwords.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setSavePassword(false);
        // Takes any Java objects injected under these three names out of the page's JavaScript
        // scope before the first load.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // All settings are applied before loadUrl, so the first page already runs with them.
        webView.loadUrl(url);
        logger.debug("webview loaded: " + url);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is handled the same way as the back key, and the call to super still
        // follows.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
