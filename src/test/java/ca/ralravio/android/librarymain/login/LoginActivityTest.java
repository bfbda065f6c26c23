/*
 * Drives LoginActivity under Robolectric against a BackendServer started for each test, checking
 * registration by SMS code, sign-in with a password, and the failures that must leave no user
 * behind. setUp starts the server, points the app at it through the ark.api.url system property,
 * stores a blank User and then initialises ApiClient, and tearDown undoes the server and the
 * property. Each test clicks the screen's buttons and then polls with await, because the requests
 * complete off the calling thread. A finished activity means success; a toast with the activity
 * still open means refusal.
 */
package ca.ralravio.android.librarymain.login;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import ca.ralravio.android.Analytics;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.R;
import ca.ralravio.android.User;
import ca.ralravio.android.server.BackendServer;

/**
 * J04: register a phone number with the code the server keeps for it, sign in again with that
 * code as the password, and fail with a wrong code and a wrong password, through LoginActivity
 * against BackendServer.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The one phone number both tests register and sign in with; the server records the last code
     * it sent per number, and lastCodeFor reads it back.
     */
    private static final String NUMBER = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test, so codes and accounts from one test never reach the next.
        server = new BackendServer().start(0);
        // The property is set before ApiClient.init runs below, so the client is initialised after
        // the server's address is already in place.
        System.setProperty("ark.api.url", server.baseUrl());
        // Saving a blank User makes User.getInstance().uid empty, which the failure checks rely on
        // to prove that nothing was saved.
        new User().save();
        ApiClient.init(app);
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property lets the next test's setUp install its own
        // server without old state.
        server.stop();
        System.clearProperty("ark.api.url");
    }

    @Test
    public void registersWithTheCodeThenSignsInWithIt() throws Exception {
        LoginActivity login = open();
        type(login, R.id.login_number, NUMBER);
        login.findViewById(R.id.login_send_code).performClick();
        // The code is sent asynchronously, so reading lastCodeFor before this wait could return
        // null.
        await(() -> server.lastCodeFor(NUMBER) != null);
        String code = server.lastCodeFor(NUMBER);

        type(login, R.id.login_code, code);
        login.findViewById(R.id.login_register).performClick();
        // The activity finishes only after a successful register, so isFinishing serves as the
        // signal that the response was handled.
        await(login::isFinishing);

        User registered = User.getInstance();
        assertFalse(registered.uid.isEmpty());
        assertEquals(NUMBER, registered.number);
        assertNotNull(server.user(registered.uid));
        // The session id stored on the device must equal the sid the server keeps for that uid.
        assertEquals(server.user(registered.uid).get("sid").getAsString(), registered.sid);

        // a new session for the same account, signed in with the code as its password
        new User().save();
        // Because the blank User was saved just before, this second screen starts signed out, and
        // any uid it ends with comes from the sign-in alone.
        LoginActivity again = open();
        type(again, R.id.login_number, NUMBER);
        type(again, R.id.login_password, code);
        again.findViewById(R.id.login_sign_in).performClick();
        await(again::isFinishing);
        User signedIn = User.getInstance();
        assertEquals(registered.uid, signedIn.uid);
        // Same account, so the uid is unchanged, but each sign-in must issue a new session id.
        assertNotEquals(registered.sid, signedIn.sid);
    }

    @Test
    public void wrongCodeOrPasswordSavesNoUser() throws Exception {
        LoginActivity login = open();
        type(login, R.id.login_number, NUMBER);
        login.findViewById(R.id.login_send_code).performClick();
        await(() -> server.lastCodeFor(NUMBER) != null);
        String code = server.lastCodeFor(NUMBER);
        // The wrong value only has to differ from the real code: if the server happened to send
        // 000000, 111111 is used instead.
        String wrong = code.equals("000000") ? "111111" : "000000";

        type(login, R.id.login_code, wrong);
        login.findViewById(R.id.login_register).performClick();
        // shownToastCount is cumulative within a test, so 1 here, 2 and 3 later each mark exactly
        // one more refusal.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(login.isFinishing());
        assertTrue(User.getInstance().uid.isEmpty());
        // The refusal toast uses the generic sign_in_failed text.
        assertEquals(app.getString(R.string.sign_in_failed), lastToastText());

        // the number is not registered yet, so no password signs it in
        type(login, R.id.login_password, code);
        login.findViewById(R.id.login_sign_in).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(login.isFinishing());
        assertTrue(User.getInstance().uid.isEmpty());

        // registered with the right code, a wrong password still fails
        type(login, R.id.login_code, code);
        login.findViewById(R.id.login_register).performClick();
        // The right code now registers the number, so the wrong-password case that follows is
        // tested against an account that exists.
        await(login::isFinishing);
        // The account is signed out again, so the uid check after the failed sign-in proves the
        // wrong password saved nothing.
        new User().save();
        LoginActivity again = open();
        type(again, R.id.login_number, NUMBER);
        type(again, R.id.login_password, wrong);
        again.findViewById(R.id.login_sign_in).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertFalse(again.isFinishing());
        assertTrue(User.getInstance().uid.isEmpty());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and click
     * listeners are ready when this returns.
     */
    private LoginActivity open() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the text of the latest toast through the R.id.text view inside that toast's layout.
     */
    private static String lastToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
