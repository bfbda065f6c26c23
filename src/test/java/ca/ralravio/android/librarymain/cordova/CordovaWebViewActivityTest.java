package ca.ralravio.android.librarymain.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * J56 and J57: the hybrid pages' host opened with a page name, the pages served by BackendServer,
 * the bridge's ops as the host reads them, and the loading overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaWebViewActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private String pages;

    @Before
    public void pointAtServer() {
        pages = backend.server.baseUrl() + "web/";
        System.setProperty("ark.web.url", pages);
    }

    @After
    public void clear() {
        System.clearProperty("ark.web.url");
    }

    @Test
    public void opensThePageAndRunsItsOps() throws Exception {
        CordovaWebViewActivity host = push("ride_history");
        WebView web = webView(host);
        assertEquals(pages, shadowOf(web).getLastLoadedUrl());
        try (java.io.InputStream in = new URL(pages).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Ark.send("));
        }

        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(web).getJavascriptInterface("Ark");
        // the page reads its name where push saved it
        assertTrue(bridge.db("{\"op\":\"Read\",\"folder\":\"common\",\"file\":\"LocalSettings\"}").contains("\"ionicIndex\":\"ride_history\""));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onArkEvent(\"AppBecomeActive\",\"\")"));

        bridge.send("{\"op\":\"SwitchRides\",\"data\":{\"id\":\"r7\",\"status\":22}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertTrue(LocalSettings.load().clickedFromRideHistory);
        assertEquals("r7", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void opsWithoutWhatTheyNeedLeaveThePageOpen() throws Exception {
        CordovaWebViewActivity host = push("alarm");
        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(webView(host)).getJavascriptInterface("Ark");
        bridge.send("{\"op\":\"SwitchRides\"}");
        // no location fix yet: navigation has no start
        ca.ralravio.android.LocationTracker.lastLatLng = null;
        bridge.send("{\"op\":\"CallNavigation\",\"lat\":31.2,\"lng\":121.5}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isFinishing());
        assertEquals(host.getString(R.string.unable_to_get_current_location),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        bridge.send("{\"op\":\"ExitApp\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoads() throws Exception {
        CordovaWebViewActivity host = push("top_up");
        WebView web = webView(host);
        ProgressBar indicator = null;
        ViewGroup parent = (ViewGroup) web.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ProgressBar) indicator = (ProgressBar) parent.getChildAt(i);
        }
        assertEquals(View.GONE, indicator.getVisibility());
        shadowOf(web).getWebViewClient().onPageStarted(web, pages, null);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, pages);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void aPageBackFromTheBackgroundRunsAnOpOnceAndAStoppedPageNone() throws Exception {
        int[] heard = {0};
        LocalBroadcastManager.getInstance(backend.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard[0]++; }
        }, new IntentFilter(CordovaWebViewActivity.IonicCommonEvent + CordovaWebViewActivity.RiderCCROrder));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaWebViewActivity.push(caller, "ccr_main");
        ActivityController<CordovaWebViewActivity> page = Robolectric.buildActivity(CordovaWebViewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().pause().stop().restart().resume();
        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(webView(page.get())).getJavascriptInterface("Ark");
        bridge.send("{\"op\":\"CCROrder\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
        page.pause().stop();
        bridge.send("{\"op\":\"CCROrder\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
    }

    /** Opened as the app's screens open it. */
    static CordovaWebViewActivity push(String page) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaWebViewActivity.push(caller, page);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CordovaWebViewActivity host = Robolectric.buildActivity(CordovaWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static WebView webView(Activity host) {
        ViewGroup content = host.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        throw new AssertionError("no web view");
    }
}
