/*
 * Covers the wallet screens against BackendServer: the balance, the reserved amount kept back at
 * payroll, changing the bank account with an SMS code, and the withdraw history. Tests credit the
 * signed-in user and run payroll on the server directly, then open a screen and wait for its
 * asynchronous load. Refusals are recognised by the cumulative toast count and the toast text, and
 * success by the screen finishing or by the state that was saved.
 */
package ca.ralravio.android.librarymain.wallet;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.R;
import ca.ralravio.android.User;

/**
 * J40 (wallet), J41 (reserved balance), J42 (change the bank account with an SMS code) and J43 (withdraw history) against BackendServer.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    /**
     * The number the SMS codes are sent to and read back from with lastCodeFor.
     */
    private static final String NUMBER = "13900139000";
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void walletShowsTheBalanceAndTheReservedAmountIsKept() throws Exception {
        User user = backend.signIn(NUMBER);
        // A credit of 88.5 is shown as ¥88.50, with two decimals.
        backend.server.credit(user.uid, 88.5);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        TextView balance = wallet.findViewById(R.id.balance);
        await(() -> balance.getText().toString().equals("¥88.50"));
        wallet.findViewById(R.id.layout_balance).performClick();
        assertEquals(WithdrawActivity.class.getName(), org.robolectric.Shadows.shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());

        WithdrawActivity screen = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        TextView modify = screen.findViewById(R.id.modify_reserved_balance);
        EditText reserved = screen.findViewById(R.id.reserved_balance);
        // The first click makes the reserved amount editable; the second click submits it.
        modify.performClick();
        reserved.setText("100");
        modify.performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        // Reserving 100 out of a balance of 88.5 is refused with modify_failed.
        assertEquals(screen.getString(R.string.modify_failed), toast());
        reserved.setText("20.5");
        modify.performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        // The accepted reserved amount is stored on the local User.
        assertEquals(20.5, User.getInstance().reservedAmount, 1e-9);
        backend.server.runPayroll();
        // Payroll pays out everything above the reserve: 88.5 minus 68 paid leaves 20.5 on the
        // server.
        assertEquals(20.5, backend.server.user(user.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void changesTheBankAccountWithTheCodeSent() throws Exception {
        User user = backend.signIn(NUMBER);
        BankAccountActivity screen = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        // The number is typed with spaces; those spaces are stripped before the number is stored.
        type(screen, R.id.number, "6222 0212 3456 7890");
        assertTrue(screen.findViewById(R.id.send).isEnabled());
        screen.findViewById(R.id.send).performClick();
        // The toast marks the send as done, after which the server holds the code for NUMBER.
        await(() -> ShadowToast.shownToastCount() == 1);
        String code = backend.server.lastCodeFor(NUMBER);
        type(screen, R.id.bank_name, "ICBC");
        type(screen, R.id.bank_city, "Shenzhen");

        // a wrong code is refused and changes nothing on the server
        type(screen, R.id.code, code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.submit).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(screen.getString(R.string.invalid_bank_account_or_code), toast());
        // After the refused code, the server record still has no bank_account field.
        assertFalse(backend.server.user(user.uid).has("bank_account"));

        type(screen, R.id.code, code);
        screen.findViewById(R.id.submit).performClick();
        await(screen::isFinishing);
        // The saved account number has no spaces, as 6222021234567890.
        assertEquals("6222021234567890", User.getInstance().bankAccount);
        assertEquals("ICBC", backend.server.user(user.uid).get("bank_name").getAsString());
    }

    @Test
    public void tooShortAnAccountNumberIsRefused() throws Exception {
        backend.signIn(NUMBER);
        BankAccountActivity screen = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        // The code is still sent for a five-digit number, but the submit after it is refused with
        // invalid_bank_account_number.
        type(screen, R.id.number, "12345");
        screen.findViewById(R.id.send).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        type(screen, R.id.bank_name, "ICBC");
        type(screen, R.id.bank_city, "Shenzhen");
        type(screen, R.id.code, backend.server.lastCodeFor(NUMBER));
        screen.findViewById(R.id.submit).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(screen.getString(R.string.invalid_bank_account_number), toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void submitFollowsEveryFieldWhicheverIsFilledLast() throws Exception {
        backend.signIn(NUMBER);
        BankAccountActivity screen = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        type(screen, R.id.number, "6222 0212 3456 7890");
        type(screen, R.id.bank_name, "ICBC");
        type(screen, R.id.code, "123456");
        // Submit stays disabled while any of the four fields is empty, and it is checked again on
        // every change.
        assertFalse(screen.findViewById(R.id.submit).isEnabled());
        type(screen, R.id.bank_city, "Shenzhen");
        assertTrue(screen.findViewById(R.id.submit).isEnabled());
        type(screen, R.id.bank_name, "");
        // Clearing a field that was filled earlier disables submit again.
        assertFalse(screen.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void listsThePayoutsOldestFirst() throws Exception {
        User user = backend.signIn(NUMBER);
        backend.server.credit(user.uid, 120.5);
        // Each payroll run pays out the credit made so far, giving payouts of 120.5 and then 30.
        backend.server.runPayroll();
        backend.server.credit(user.uid, 30);
        backend.server.runPayroll();

        WithdrawHistoryActivity screen = Robolectric.buildActivity(WithdrawHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.history_list);
        await(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt would
        // return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("¥120.50", ((TextView) list.getChildAt(0).findViewById(R.id.withdraw_amount)).getText().toString());
        assertEquals("¥30.00", ((TextView) list.getChildAt(1).findViewById(R.id.withdraw_amount)).getText().toString());

        // pulled to refresh: the same two payouts, not added again
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayout);
        refresh.setRefreshing(true);
        // The load is started directly with the refreshing flag set, and the flag going false
        // signals that the load has finished.
        screen.loadWithdrawHistory();
        await(() -> !refresh.isRefreshing());
        // Reloading replaces the list rather than adding to it, so the count stays at 2.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void noPayoutsShowsNoRecord() throws Exception {
        backend.signIn(NUMBER);
        WithdrawHistoryActivity screen = Robolectric.buildActivity(WithdrawHistoryActivity.class).setup().get();
        // With no payouts, the screen reports no_record_found in its first toast.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(screen.getString(R.string.no_record_found), toast());
    }

    private static void type(BankAccountActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String toast() {
        // Reads the latest toast's text through its R.id.text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
