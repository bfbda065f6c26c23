/*
 * Covers the coin screens against the test server. signInWithCoins credits the account on the
 * server and saves the fetched user locally, so the screens start from known balances. Tests then
 * move seek bars and text fields and wait on the local User or on the toast count. Results are
 * checked on both the local user and the server's record. The history screen is opened either from
 * the send screen's intent or directly, and its rows are read through the laid-out list. A cancel
 * or refresh rebinds the list, so rows are looked up again each time they are read.
 */
package ca.ralravio.android.librarymain.coins;

import static ca.ralravio.android.BackendRule.await;
import static ca.ralravio.android.BackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ArkCoinTransaction;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.R;
import ca.ralravio.android.User;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J44 to J46: the coin balances, sending coins and the transfer history with its cancel, against
 * BackendServer (J47, the buy-coins screen, is a layout only).
 */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    /**
     * ME is the number every test signs in with. FRIEND is signed in first, where needed, so the
     * recipient account exists.
     */
    private static final String ME = "13800000001";
    private static final String FRIEND = "13900000002";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void coinsScreenShowsBothBalancesAndOpensTransfer() throws Exception {
        // The balances are 10+5 gas and 3+1 ride, so the screen sums each pair to 15 and 4.
        signInWithCoins(10, 5, 3, 1);
        CoinsActivity coins = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        assertEquals("15", text(coins, R.id.ark_gas_coins));
        assertEquals("4", text(coins, R.id.ark_ride_coins));
        assertTrue(coins.findViewById(R.id.transfer).isEnabled());
        coins.findViewById(R.id.transfer).performClick();
        assertEquals(SendCoinsActivity.class.getName(), shadowOf(coins).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsCoinsAndListsTheTransfer() throws Exception {
        // FRIEND signs in before ME, so ME is the current user when the send screen opens.
        backend.signIn(FRIEND);
        User me = signInWithCoins(10, 5, 3, 1);
        SendCoinsActivity send = openSendCoins();
        assertEquals(send.getString(R.string.transfer_coins), text(send, R.id.toolbar_title));
        ((EditText) send.findViewById(R.id.number)).setText(FRIEND);
        ((SeekBar) send.findViewById(R.id.seekBar)).setProgress(6);
        ((SeekBar) send.findViewById(R.id.seekBar2)).setProgress(2);
        ((EditText) send.findViewById(R.id.note)).setText("for fuel");
        // Sending 6 of the 15 gas coins leaves 9, which the field shows before anything is sent.
        assertEquals("9", text(send, R.id.points_available));
        send.findViewById(R.id.send).performClick();
        // The gas total reaching 9 means the send has completed.
        await(() -> User.getInstance().gasCoins + User.getInstance().gasCoins2 == 9);

        assertEquals(send.getString(R.string.ark_coins_sent), lastToast());
        // 6 gas coins split 10:5 over the two gas balances, rounded up on the first: 4 and 2
        User after = User.getInstance();
        assertEquals(6, (int) after.gasCoins);
        assertEquals(3, (int) after.gasCoins2);
        // The 2 ride coins split 3:1 the same way: 1.5 rounds up to 2 from the first balance and 0
        // from the second, leaving 1 and 1.
        assertEquals(1, (int) after.rideCoins);
        assertEquals(1, (int) after.rideCoins2);
        JsonObject server = backend.server.user(me.uid);
        assertEquals(6, server.get("gas_coins").getAsInt());
        assertEquals(1, server.get("ride_coins2").getAsInt());
        // After a successful send the recipient field is cleared.
        assertEquals("", text(send, R.id.number));

        send.findViewById(R.id.history).performClick();
        // The history screen is built from the intent the send screen started, so it opens exactly
        // as the app would open it.
        CoinTransactionActivity history = Robolectric.buildActivity(CoinTransactionActivity.class,
                shadowOf(send).getNextStartedActivity()).setup().get();
        View row = firstRow(history);
        assertEquals(send.getString(R.string.to), text(row, R.id.direction));
        // The recipient's number is shown masked through User.maskNumber.
        assertEquals(User.maskNumber(FRIEND), text(row, R.id.person));
        assertEquals("6", text(row, R.id.gas_coins));
        assertEquals("2", text(row, R.id.ride_coins));
        assertEquals("for fuel", text(row, R.id.note));
        assertEquals(send.getString(R.string.wait_for_receiving), text(row, R.id.status));
    }

    @Test
    public void cancellingAPendingTransferShowsItCancelledAndGivesTheCoinsBack() throws Exception {
        backend.signIn(FRIEND);
        // The 10 gas and 4 ride coins are sent in full as 7 gas and 4 ride, so a cancel must
        // restore gas to 10.
        User me = signInWithCoins(10, 0, 4, 0);
        ArkCoinTransaction t = new ArkCoinTransaction();
        t.receiverNumber = FRIEND;
        t.gasCoins = 7;
        t.rideCoins = 4;
        // The transfer is made straight through the API, so the history has one pending row
        // without going through the send screen.
        ApiClient.service.sendArkCoin(t).execute();

        CoinTransactionActivity history = Robolectric.buildActivity(CoinTransactionActivity.class).setup().get();
        View row = firstRow(history);
        // Clicking the status of a pending row cancels it, and the gas balance going back to 10
        // marks completion.
        row.findViewById(R.id.status).performClick();
        await(() -> User.getInstance().gasCoins == 10);

        String cancelled = history.getString(R.string.cancelled);
        // The list rebinds after the cancel, so the row is looked up again until its status reads
        // cancelled.
        await(() -> cancelled.equals(text(laidOutRow(history), R.id.status)));
        assertEquals(4, (int) User.getInstance().rideCoins);
        assertEquals(10, backend.server.user(me.uid).get("gas_coins").getAsInt());
        // once cancelled it cannot be cancelled again: the server refuses and nothing changes
        firstRow(history).findViewById(R.id.status).performClick();
        // There is no change to poll for, so a short sleep gives the refused request time to reach
        // the server.
        Thread.sleep(200);
        assertEquals(10, backend.server.user(me.uid).get("gas_coins").getAsInt());
    }

    @Test
    public void anEmptiedGasAmountSendsNoGasCoinsAndTheRideCoinsChosen() throws Exception {
        backend.signIn(FRIEND);
        User me = signInWithCoins(10, 5, 3, 1);
        SendCoinsActivity send = openSendCoins();
        ((EditText) send.findViewById(R.id.number)).setText(FRIEND);
        ((EditText) send.findViewById(R.id.points_use)).setText(""); // the "0" deleted
        ((SeekBar) send.findViewById(R.id.seekBar2)).setProgress(2);
        send.findViewById(R.id.send).performClick();
        await(() -> User.getInstance().rideCoins + User.getInstance().rideCoins2 == 2);
        JsonObject server = backend.server.user(me.uid);
        // The 15 gas coins are untouched, and the ride coins drop from 4 to 2.
        assertEquals(15, server.get("gas_coins").getAsInt() + server.get("gas_coins2").getAsInt());
        assertEquals(2, server.get("ride_coins").getAsInt() + server.get("ride_coins2").getAsInt());
    }

    @Test
    public void sendIsEnabledOnlyWithARecipientAndAnAmountWithinTheBalance() throws Exception {
        signInWithCoins(10, 5, 0, 0);
        SendCoinsActivity send = openSendCoins();
        View button = send.findViewById(R.id.send);
        // The send button is disabled with neither a recipient nor an amount, and enabled only
        // once both are set.
        assertFalse(button.isEnabled());
        ((EditText) send.findViewById(R.id.number)).setText(FRIEND);
        assertFalse(button.isEnabled());
        ((SeekBar) send.findViewById(R.id.seekBar)).setProgress(1);
        assertTrue(button.isEnabled());
        ((EditText) send.findViewById(R.id.number)).setText("  ");
        assertFalse(button.isEnabled());

        // a typed amount stays within 0 and the 15 gas coins held
        EditText amount = send.findViewById(R.id.points_use);
        amount.setText("16");
        // An amount of 16 is over the 15 held, so the field is cleared, while 15 is kept.
        assertEquals("", amount.getText().toString());
        amount.setText("15");
        assertEquals("15", amount.getText().toString());
    }

    @Test
    public void noCoinsDisablesTransferAndWarnsOnTheSendScreen() throws Exception {
        signInWithCoins(0, 0, 0, 0);
        CoinsActivity coins = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        assertFalse(coins.findViewById(R.id.transfer).isEnabled());
        SendCoinsActivity send = openSendCoins();
        // Opening the send screen with no coins shows a warning toast as soon as it starts.
        assertEquals(send.getString(R.string.at_least_one_ark_coins), lastToast());
    }

    @Test
    public void refusedSendsKeepTheBalance() throws Exception {
        backend.signIn(FRIEND);
        User me = signInWithCoins(5, 0, 0, 0);
        SendCoinsActivity send = openSendCoins();

        // to oneself: refused
        ((EditText) send.findViewById(R.id.number)).setText(ME);
        ((SeekBar) send.findViewById(R.id.seekBar)).setProgress(2);
        send.findViewById(R.id.send).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(send.getString(R.string.unable_to_send_coins), lastToast());

        // more than the server holds (the coins were spent elsewhere): the server's 470
        backend.server.addCoins(me.uid, -4, 0, 0, 0);
        ((EditText) send.findViewById(R.id.number)).setText(FRIEND);
        ((SeekBar) send.findViewById(R.id.seekBar)).setProgress(3);
        send.findViewById(R.id.send).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(send.getString(R.string.unable_to_send_coins_by_sms), lastToast());
        // After the refusal the local balance still reads 5 and the server's reads 1.
        assertEquals(5, (int) User.getInstance().gasCoins);
        assertEquals(1, backend.server.user(me.uid).get("gas_coins").getAsInt());
    }

    @Test
    public void emptyHistoryAndFailedLoadsStopTheSpinner() throws Exception {
        signInWithCoins(0, 0, 0, 0);
        CoinTransactionActivity history = Robolectric.buildActivity(CoinTransactionActivity.class).setup().get();
        // four empty months in a row: nothing found
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(history.getString(R.string.no_record_found), lastToast());
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.list)).getAdapter().getItemCount());

        // The server is stopped, so the next call to loadHistory fails.
        backend.stopServer();
        history.loadHistory();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(history.getString(R.string.api_call_failed), lastToast());
        // A failed load still stops the refresh spinner.
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) history.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /**
     * The coins are credited on the server, then the user is fetched and saved, so the local
     * balances match the server's before any screen opens.
     */
    private User signInWithCoins(int gas, int gas2, int ride, int ride2) throws Exception {
        User me = backend.signIn(ME);
        backend.server.addCoins(me.uid, gas, gas2, ride, ride2);
        User fresh = ApiClient.service.getUserInfo().execute().body();
        fresh.save();
        return fresh;
    }

    /** Opened as CoinsActivity opens it. */
    private SendCoinsActivity openSendCoins() {
        // The send screen is reached through CoinsActivity, which is built first, matching how the
        // app opens it.
        Activity coins = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        Intent intent = new Intent(coins, SendCoinsActivity.class);
        return Robolectric.buildActivity(SendCoinsActivity.class, intent).setup().get();
    }

    private static View firstRow(CoinTransactionActivity history) throws InterruptedException {
        // The rows appear only after the history loads asynchronously, so the first laid-out row
        // is polled for.
        await(() -> laidOutRow(history) != null);
        return laidOutRow(history);
    }

    private static View laidOutRow(CoinTransactionActivity history) {
        // The list's first row is looked up anew on every call, so after a rebind it returns the
        // current row.
        return BackendRule.firstRow(history.findViewById(R.id.list));
    }

    private static String lastToast() {
        // The toast's text is read from its view's text field, which is how the app's toasts are
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
