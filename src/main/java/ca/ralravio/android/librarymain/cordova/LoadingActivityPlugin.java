/*
 * Shows a centred spinner over the Cordova web view while a page loads. On initialization it
 * creates the ProgressBar, adds it to the web view's parent at 120 by 120 pixels and hides it.
 * After that, Cordova's page-start and page-finish messages switch its visibility.
 */
package ca.ralravio.android.librarymain.cordova;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * cordova plugin to display overlay progress bar over cordova webview when pages are loading.
 */
public class LoadingActivityPlugin extends CordovaPlugin {
    private static final Logger3 logger = LoggerFactory.getLogger(LoadingActivityPlugin.class);
    ProgressBar indicator;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        indicator = new ProgressBar(cordova.getContext());

        // The web view's parent must be a ViewGroup that accepts FrameLayout.LayoutParams, or this
        // cast throws.
        ViewGroup viewParent = (ViewGroup) webView.getView().getParent();
        viewParent.addView(indicator, new FrameLayout.LayoutParams(120, 120, Gravity.CENTER));
        indicator.setVisibility(View.GONE);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("onPageStarted")) {
            indicator.setVisibility(View.VISIBLE);
        }
        else if (id.equals("onPageFinished")) {
            indicator.setVisibility(View.GONE);
        }

        // Any other message id leaves the spinner unchanged, and every id gets the superclass
        // result.
        return super.onMessage(id, data);
    }
}
