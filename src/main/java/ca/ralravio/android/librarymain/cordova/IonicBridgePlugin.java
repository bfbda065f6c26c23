package ca.ralravio.android.librarymain.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * cordova plugin for the web pages' side of the bridge, as CordovaWebViewActivity reads it. The
 * page calls Ark.send(json) with an "op" and its values: they go out as an Ark.IonicCommonEvent
 * local broadcast, each extra typed as the activity reads it. Ark.db(json) is the Ark.IonicDBEvent
 * handler ("op" Read or Write, "folder", "file", "json"), answering the text read. Replies on
 * Ark.IonicCommonEventToH5 reach the page as onArkEvent(op, data, tag).
 */
public class IonicBridgePlugin extends CordovaPlugin {
    private static final Logger3 logger = LoggerFactory.getLogger(IonicBridgePlugin.class);
    private static final String[] STRING_EXTRAS = {"op", "data", "tid", "uid", "orderString", "address"};
    private static final String[] DOUBLE_EXTRAS = {"tag", "lat", "lng"};
    private static final String[] INT_EXTRAS = {"type", "via"};

    private Context context;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = cordova.getContext();
        final WebView view = (WebView) webView.getView();
        view.addJavascriptInterface(this, "Ark");

        final BroadcastReceiver toPage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JsonArray args = new JsonArray();
                args.add(intent.getStringExtra("op"));
                args.add(intent.getStringExtra("data"));
                if (intent.hasExtra("tag")) {
                    args.add(intent.getDoubleExtra("tag", 0));
                }
                String call = args.toString();
                view.evaluateJavascript("window.onArkEvent && onArkEvent(" + call.substring(1, call.length() - 1) + ")", null);
            }
        };
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(toPage, new IntentFilter(CordovaWebViewActivity.IonicCommonEventToH5));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                broadcasts.unregisterReceiver(toPage);
            }
        });
    }

    @JavascriptInterface
    public void send(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        Intent intent = new Intent(CordovaWebViewActivity.IonicCommonEvent);
        for (String name : STRING_EXTRAS) {
            JsonElement value = message.get(name);
            if (value != null && !value.isJsonNull()) {
                intent.putExtra(name, value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        for (String name : DOUBLE_EXTRAS) {
            if (message.has(name) && !message.get(name).isJsonNull()) {
                intent.putExtra(name, message.get(name).getAsDouble());
            }
        }
        for (String name : INT_EXTRAS) {
            if (message.has(name) && !message.get(name).isJsonNull()) {
                intent.putExtra(name, message.get(name).getAsInt());
            }
        }
        logger.trace("from page: " + json);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @JavascriptInterface
    public String db(String json) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        Bundle bundle = new Bundle();
        for (String name : new String[]{"op", "folder", "file", "json"}) {
            if (request.has(name) && !request.get(name).isJsonNull()) {
                bundle.putString(name, request.get(name).getAsString());
            }
        }
        return Analytics.INSTANCE.handleDbEvent(CordovaWebViewActivity.IonicDBEvent, bundle);
    }
}
