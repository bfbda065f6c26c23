/*
 * Stand-in for Apache Cordova's CordovaActivity:
 * a plain host for a web app.
 * - onCreate reads the plugin list from the app's res/xml/config.xml, found by name at run time
 *   (no such resource: no plugins). Each <feature name="..."> whose
 *   <param name="android-package" value="fully.qualified.Class"/> names a CordovaPlugin subclass
 *   is created by reflection (public no-argument constructor); a class that cannot be created is
 *   logged and skipped.
 * - The first loadUrl creates an android.webkit.WebView (JavaScript and DOM storage on), makes it
 *   the activity's content view, then initializes every plugin with this host and that view.
 *   Every loadUrl loads the URL asked in that view.
 * - Page events reach every plugin's onMessage: "onPageStarted" and "onPageFinished", each with
 *   the page URL (a String) as data, from the view's WebViewClient.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class CordovaActivity extends Activity {

    private static final String TAG = "CordovaActivity";

    private final List<String> pluginClassNames = new ArrayList<String>();
    private final List<CordovaPlugin> plugins = new ArrayList<CordovaPlugin>();
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginClassNames.clear();
        pluginClassNames.addAll(readPluginClassNames());
    }

    /** Loads url in the web view, creating the view (and the plugins) on the first call. */
    public void loadUrl(String url) {
        if (webView == null) {
            init();
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        plugins.clear();
        super.onDestroy();
    }

    private void init() {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                postMessage("onPageStarted", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                postMessage("onPageFinished", url);
            }
        });
        setContentView(webView);

        final WebView view = webView;
        CordovaInterface host = new CordovaInterface() {
            @Override
            public Context getContext() {
                return CordovaActivity.this;
            }
        };
        CordovaWebView cordovaWebView = new CordovaWebView() {
            @Override
            public View getView() {
                return view;
            }
        };
        for (String className : pluginClassNames) {
            CordovaPlugin plugin = createPlugin(className);
            if (plugin != null) {
                plugins.add(plugin);
                plugin.initialize(host, cordovaWebView);
            }
        }
    }

    /** Posts a message to every plugin; answers the first non-null reply, or null. */
    private Object postMessage(String id, Object data) {
        Object reply = null;
        for (CordovaPlugin plugin : new ArrayList<CordovaPlugin>(plugins)) {
            Object answer = plugin.onMessage(id, data);
            if (reply == null) {
                reply = answer;
            }
        }
        return reply;
    }

    private CordovaPlugin createPlugin(String className) {
        try {
            Class<?> type = Class.forName(className);
            if (!CordovaPlugin.class.isAssignableFrom(type)) {
                Log.e(TAG, "Not a CordovaPlugin: " + className);
                return null;
            }
            return (CordovaPlugin) type.getConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot create plugin " + className, e);
            return null;
        }
    }

    private List<String> readPluginClassNames() {
        List<String> names = new ArrayList<String>();
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        if (id == 0) {
            return names;
        }
        XmlResourceParser parser = getResources().getXml(id);
        try {
            boolean inFeature = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("feature".equals(tag)) {
                        inFeature = true;
                    } else if (inFeature && "param".equals(tag)
                            && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                        String value = parser.getAttributeValue(null, "value");
                        if (value != null && value.length() > 0 && !names.contains(value)) {
                            names.add(value);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(parser.getName())) {
                    inFeature = false;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read config.xml", e);
        } finally {
            parser.close();
        }
        return names;
    }
}
