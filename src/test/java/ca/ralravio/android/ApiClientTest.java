/*
 * Exercises ApiClient against an in-process HTTP server bound to a free loopback port. The client
 * is pointed at it through ark.api.url before ApiClient.init. Each callback records its name, its
 * kind and whether it ran on the main thread in a shared list. A test then pumps the paused main
 * looper until the expected count arrives. Values seen inside callbacks are carried out through
 * one-element arrays. The server's replies are computed from the request: echoed headers, a
 * next-page header, uploaded bytes stored and served back, and 404 for anything else.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;

/**
 * ApiClient's calls against a small server started here, which answers from what each request
 * carries.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the path the file is served at, such as "/images/licence.jpg". JUnit makes a new
     * instance per test, so this map starts empty each time.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Filled by Recorder from the callbacks and read by awaitEvents, so its order shows the order
     * the callbacks ran in.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; the real one is read back through getAddress
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        // Set before ApiClient.init below, so the client is built against this server's address.
        System.setProperty("ark.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        // The server echoes back the uid and sid request headers. Seeing these values come back in
        // the first test shows that the saved user's credentials are sent.
        User user = User.getInstance();
        user.uid = "u-17";
        user.sid = "s-4711";
        user.save();
        ApiClient.init(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("ark.api.url");
    }

    @Test
    public void answersReachBothCallbacksOnTheMainThread() throws Exception {
        final User[] me = new User[1];
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new Recorder<User>("user") {
            @Override
            public void onSuccess(Call<User> call, ApiResponse<User> response) {
                super.onSuccess(call, response);
                me[0] = response.getData();
            }
        });
        // Two events are expected: onResponse, then onSuccess, both on the main thread.
        awaitEvents(2);
        assertEquals("[user response main, user success main]", events.toString());
        assertEquals("u-17", me[0].uid);
        assertEquals("s-4711", me[0].sid);

        events.clear();
        final String[] page = new String[1];
        ApiClient.enqueueCall(null, ApiClient.service.getArkCoinUserTransactions("2024-05", "3"),
                new Recorder<List<ArkCoinTransaction>>("history") {
                    @Override
                    public void onResponse(Call<List<ArkCoinTransaction>> call, ApiResponse<List<ArkCoinTransaction>> response) {
                        super.onResponse(call, response);
                        // The server answers page 3 of month 2024-05 with the header page:
                        // 2024-05/4. Reading that value through getMeta shows response headers
                        // reach the meta.
                        page[0] = response.getMeta().getString("page");
                    }
                });
        awaitEvents(2);
        assertEquals("2024-05/4", page[0]);

        events.clear();
        final int[] code = new int[1];
        // An unknown ride id hits the server's 404 branch. The assertions show that onSuccess
        // still runs after onResponse, with isSuccess false, no body, and the HTTP status as the
        // error code.
        ApiClient.enqueueCall(null, ApiClient.service.getDriverCancelFee("r-missing"), new Recorder<String>("fee") {
            @Override
            public void onResponse(Call<String> call, ApiResponse<String> response) {
                super.onResponse(call, response);
                assertFalse(response.isSuccess());
                assertNull(response.body());
                code[0] = response.getErrorCode();
            }
        });
        awaitEvents(2);
        assertEquals("[fee response main, fee success main]", events.toString());
        assertEquals(404, code[0]);
    }

    @Test
    public void callWithoutAnswerFailsWithToastOnlyWhereAnActivityIsGiven() throws Exception {
        // With the server stopped, every call fails to connect, and only onFailure runs.
        server.stop(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A null activity: the failure reaches the callback, but no toast is shown.
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new Recorder<User>("silent"));
        awaitEvents(1);
        assertEquals("[silent failure main]", events.toString());
        assertEquals(0, ShadowToast.shownToastCount());

        events.clear();
        ApiClient.enqueueCall(activity, ApiClient.service.getUserInfo(), new Recorder<User>("shown"));
        awaitEvents(1);
        assertEquals("[shown failure main]", events.toString());
        // The toast's text is read from its view's standard text id and compared with the app's
        // own string.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(context.getString(R.string.api_call_failed),
                ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void uploadedImageComesBackAndIsSavedToAFile() throws Exception {
        File photo = new File(context.getCacheDir(), "licence.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write("licence photo of u-17".getBytes(StandardCharsets.UTF_8));
        }

        final String[] url = new String[1];
        // The upload's success callback yields the path the server chose for the file.
        ApiClient.uploadImage(photo, null, new Recorder<UploadResult>("upload") {
            @Override
            public void onSuccess(Call<UploadResult> call, ApiResponse<UploadResult> response) {
                super.onSuccess(call, response);
                try {
                    url[0] = response.getData().getUrl();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
        awaitEvents(2);
        // The server takes the multipart part's filename and answers "images/licence.jpg", storing
        // the bytes under "/images/licence.jpg".
        assertEquals("images/licence.jpg", url[0]);

        events.clear();
        final UploadResult[] download = new UploadResult[1];
        // The relative path is resolved against the base URL, giving "/images/licence.jpg", which
        // matches the key the upload stored.
        ApiClient.enqueueCall(null, ApiClient.service.fetchWithKey(url[0]), new Recorder<UploadResult>("download") {
            @Override
            public void onSuccess(Call<UploadResult> call, ApiResponse<UploadResult> response) {
                super.onSuccess(call, response);
                download[0] = response.body();
            }
        });
        awaitEvents(2);
        // The download is written into the app-private directory "ads". Comparing its text with
        // what was uploaded closes the round trip.
        ApiClient.saveStreamToFile(context, download[0], "ads", "saved.jpg");
        File saved = new File(context.getDir("ads", Context.MODE_PRIVATE), "saved.jpg");
        assertTrue(saved.exists());
        assertEquals("licence photo of u-17", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Up to 1000 rounds of 5 ms, about 5 s. Each sleep gives the HTTP thread time to answer, and
     * each idle runs the callbacks it posted to the paused main looper. The final check uses the
     * events as its message and also fails when more events came than expected.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && events.size() < count; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(events.toString(), count, events.size());
    }

    /**
     * The server: the user's own uid and sid back, the next page's token in a header, 404 for a
     * ride it does not know, and uploaded images kept and served again.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        byte[] body;
        if (path.equals("/users/userinfo")) {
            // The JSON is built from the request's uid and sid headers, so the answer proves what
            // the client sent.
            body = ("{\"uid\":\"" + exchange.getRequestHeaders().getFirst("uid")
                    + "\",\"sid\":\"" + exchange.getRequestHeaders().getFirst("sid") + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/ark_coin_transactions/user/")) {
            String month = path.substring("/ark_coin_transactions/user/".length());
            // The query must be exactly "page=N". For example,
            // /ark_coin_transactions/user/2024-05?page=3 gets the header page: 2024-05/4 and an
            // empty list.
            int page = Integer.parseInt(query.substring("page=".length()));
            exchange.getResponseHeaders().add("page", month + "/" + (page + 1));
            body = "[]".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/upload/image")) {
            // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the
            // regex unchanged.
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // DOTALL lets the lazy groups span lines. Group 1 is the filename, and group 2 is
            // everything between the blank line after the part's headers and the next boundary
            // line.
            Matcher part = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"\r\n.*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(posted);
            part.find();
            uploads.put("/images/" + part.group(1), part.group(2).getBytes(StandardCharsets.ISO_8859_1));
            body = ("images/" + part.group(1)).getBytes(StandardCharsets.UTF_8);
        } else if (uploads.containsKey(path)) {
            body = uploads.get(path);
        } else {
            status = 404;
            body = ("no " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        // Closing the response body ends the exchange, so the client's call completes.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Notes which callbacks ran, and whether on the main thread.
     */
    private class Recorder<T> extends ApiCallback<T> {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        private void note(String what) {
            // Entries read like "user response main"; a callback run off the main looper would end
            // in "other".
            events.add(name + " " + what + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"));
        }

        @Override
        public void onResponse(Call<T> call, ApiResponse<T> response) {
            note("response");
        }

        @Override
        public void onSuccess(Call<T> call, ApiResponse<T> response) {
            note("success");
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            note("failure");
        }
    }
}
