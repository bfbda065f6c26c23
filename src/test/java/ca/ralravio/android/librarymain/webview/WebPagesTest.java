/*
 * Drives the app's web pages through Robolectric against the test server that BackendRule starts.
 * One test follows a click on the help or terms entry to the started web view, then fetches the
 * loaded address itself to check the server really answers it. The other tests drive the training
 * PDF reader, opened either from the hybrid page's JavaScript bridge or directly through
 * PDFViewerActivity.launch. They check that the reader keeps the user until its next button
 * unlocks, including when the download fails.
 */
package ca.ralravio.android.librarymain.webview;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.R;
import ca.ralravio.android.librarymain.about.AboutActivity;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.cordova.IonicBridgePlugin;
import ca.ralravio.android.librarymain.referral.ReferralActivity;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * J54 and J55: the help page from the referral screen and the terms from the about screen, and
 * the training PDF the hybrid pages open.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void helpAndTermsOpenTheServersPagesInALockedDownWebView() throws Exception {
        // A signed-in user is set up first, since the referral screen is opened as that user.
        backend.signIn("13800000001");
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        referral.findViewById(R.id.help).performClick();
        // Activities are not started for real under Robolectric, so the intent the referral screen
        // fired is taken from its shadow and used to build the web view screen by hand.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(referral).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertServed("static/faq.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(page.getString(R.string.help), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        // The page may run scripts, but DOM storage and file access must stay off; relaxing either
        // setting fails the test.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.register_terms).performClick();
        // The terms are reached the same way from the about screen, but only the address and the
        // served body are checked here.
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertServed("static/terms.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The page loaded is the server's, and the server serves it. */
    private void assertServed(String path, String loaded) throws Exception {
        // The loaded address must be exactly the server's base URL plus the path; a page read from
        // elsewhere fails here before any network call.
        assertEquals(backend.server.baseUrl() + path, loaded);
        // The page is fetched over HTTP, and its body decoded as UTF-8 must contain an h1 tag, so
        // an empty or error body fails.
        try (InputStream in = new URL(loaded).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
        }
    }

    @Test
    public void trainingPdfOpensFromThePageAndHoldsTheReaderUntilRead() throws Exception {
        // The property is set only while the host is built and is cleared right after, so later
        // tests do not see it.
        System.setProperty("ark.web.url", backend.server.baseUrl() + "web/");
        CordovaWebViewActivity host = openHost();
        System.clearProperty("ark.web.url");
        String pdf = backend.server.baseUrl() + "web/training/t1.pdf";
        // The bridge is read from the first child of the host's content view, registered under the
        // JavaScript name "Ark"; the cast fails if another object sits there.
        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf((WebView) ((android.view.ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("Ark");
        // The same OpenPDF message is sent twice in a row, as a double tap on the page would send
        // it.
        bridge.send("{\"op\":\"OpenPDF\",\"data\":\"" + pdf + "\"}");
        bridge.send("{\"op\":\"OpenPDF\",\"data\":\"" + pdf + "\"}");
        // Idling the main looper runs what the bridge posted, so the started intent exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(host).getNextStartedActivity();
        // a second request within 3 s opens no second reader
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertEquals(pdf, open.getStringExtra(PDFViewerActivity.EXTRA_PDF_URL));

        // The reader is built from the intent the host started, which carries the PDF address as
        // the EXTRA_PDF_URL extra.
        PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
        PDFView pdfView = reader.findViewById(R.id.pdfView);
        // The download finishes off the test thread, so the test waits until the PDF view has a
        // single child before reading it.
        await(() -> pdfView.getChildCount() == 1);
        assertEquals("t.pdf", ((TextView) pdfView.getChildAt(0)).getText().toString());
        // The file saved in the reader's private directory must match the served training file
        // byte for byte.
        File saved = new File(reader.getDir("tmp_pdf_234", Context.MODE_PRIVATE), "t.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/web/training/t1.pdf")), Files.readAllBytes(saved.toPath()));

        // Pressing back does not finish the reader while the hold is on.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        // After 3 s of looper time the next button is still disabled; after 31 s more, 34 s in
        // all, it is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(reader.findViewById(R.id.next).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(reader.findViewById(R.id.next).isEnabled());
        // This real pause of 1.1 s comes before the click, so the read time saved on the click
        // reaches the asserted floor of 1.
        Thread.sleep(1100);
        reader.findViewById(R.id.next).performClick();
        assertTrue(reader.isFinishing());
        long read = LocalSettings.load().trainingReadTime;
        // The saved read time must fall between 1 and 59, and the message shows the value when it
        // does not.
        assertTrue("read " + read, read >= 1 && read < 60);
    }

    @Test
    public void failedDownloadShowsNothingAndStillHoldsTheReader() throws Exception {
        // The path none.pdf is not served, so the reader's download fails.
        backend.signIn("13800000001");
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PDFViewerActivity.launch(caller, backend.server.baseUrl() + "web/training/none.pdf", "t");
        PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // A short real pause lets the failed download return, and idling then runs whatever it
        // posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download adds no child to the PDF view, and back is still held.
        assertEquals(0, ((PDFView) reader.findViewById(R.id.pdfView)).getChildCount());
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
    }

    private static CordovaWebViewActivity openHost() {
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // push is given a plain activity as caller; the intent it starts is then used to build the
        // Cordova host.
        CordovaWebViewActivity.push(caller, "training");
        CordovaWebViewActivity host = Robolectric.buildActivity(CordovaWebViewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The looper is idled so that the host's page and bridge are ready when the caller gets
        // the host.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }
}
