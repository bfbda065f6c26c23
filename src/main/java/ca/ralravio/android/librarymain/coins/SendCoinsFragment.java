/*
 * Screen for sending two kinds of coins, gas and ride, to a phone number chosen by hand or from
 * the device contacts. Each kind is held in two pools on the shared User singleton, and a seek bar
 * with a text field picks a total amount per kind. sendCoins splits each total between the two
 * pools in proportion to their holdings and posts the transaction through ApiClient. On success it
 * deducts the split from the local balance, saves it, and calls resetFields to rebuild the bars
 * from the new totals. pickContact and onActivityResult fill the recipient field from the chosen
 * contact's numbers.
 */
package ca.ralravio.android.librarymain.coins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ArkCoinTransaction;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.RangeInputFilter;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.R;

public class SendCoinsFragment extends Fragment {
    private static final Logger3 log = LoggerFactory.getLogger(SendCoinsFragment.class);

    private Button sendButton;
    private SeekBar seekBar;
    private EditText pointsUse;
    private TextView pointsAvailable;
    private SeekBar seekBar2;
    private EditText pointsUse2;
    private TextView pointsAvailable2;
    private TextView recipientNumber;
    private TextView noteView;

    /**
     * Phone numbers of the most recently picked contact, one per type slot; an empty string means
     * that slot had no number.
     */
    private String homeNumber = "";
    private String mobileNumber = "";
    private String workNumber = "";
    /**
     * Shared singleton balance: read to size the seek bars and split payments, and decremented in
     * place after a successful send.
     */
    User balance = User.getInstance();

    private Activity activity;

    private String contactName = "";

    /**
     * Launches SendCoinsActivity, passing the caller's class name under
     * Navigator.TARGET_CLASS_EXTRA and a "share" flag set to true.
     */
    public static void startSendCoins(Activity activity, Class startClass) {
        Intent sendCoinsActivity = new Intent(activity, SendCoinsActivity.class);
        sendCoinsActivity.putExtra(Navigator.TARGET_CLASS_EXTRA, startClass.getName());
        sendCoinsActivity.putExtra("share", true);
        activity.startActivity(sendCoinsActivity);
    }

    /**
     * The button is enabled only when at least one seek bar is above 0 and the recipient text is
     * not blank. It reads seek bar progress, not the text fields, so a typed amount counts only
     * after focus loss copies it into the bar.
     */
    private void updateSendButton() {
        if (seekBar.getProgress() < 1 && seekBar2.getProgress() < 1) {
            sendButton.setEnabled(false);
        } else if (recipientNumber.getText().toString().trim().isEmpty()) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Returns the ceiling of payment times share/avail, capped at payment. Example: sending 10
     * with pools of 20 and 10 gives ceil(10/30*20) = ceil(6.67) = 7, so 7 comes from the first
     * pool and 3 from the second.
     */
    private int computeShare(int share, int avail, int payment) {
        int share2 = (int) Math.ceil(((double) share / (double) avail)
                * (double) payment);
        if (share2 > payment) {
            share2 = payment;
        }
        return share2;
    }

    private void pickContact() {
        // Request code 1 is the value onActivityResult checks to recognise this pick.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    private void setRecipientText(String recipient) {
        if (contactName.isEmpty()) {
            recipientNumber.setText(recipient);
        } else {
            recipientNumber.setText(recipient);
        }
    }

    public static SendCoinsFragment newInstance(Activity activity) {
        SendCoinsFragment fragment = new SendCoinsFragment();
        // onAttach later replaces this reference with the context the fragment is attached to.
        fragment.activity = activity;
        return fragment;
    }

    private int parseAmount(EditText field) {
        String text = field.getText().toString();
        return text.isEmpty() ? 0 : Integer.valueOf(text);
    }

    /**
     * Builds an ArkCoinTransaction from the signed-in user, the recipient field, both amount
     * fields and the note, then enqueues it.
     */
    private void sendCoins() {
        final ArkCoinTransaction t = new ArkCoinTransaction();

        t.senderId = balance.uid;
        t.senderNumber = balance.number;
        t.senderName = balance.name;

        String number = recipientNumber.getText().toString();
        // The picked contact's name is attached only if the field still holds one of that
        // contact's numbers, so a number typed or edited by hand is sent without a name.
        if (number.equals(mobileNumber) || number.equals(homeNumber) || number.equals(workNumber)) {
            t.receiverName = contactName;
        }

        t.receiverNumber = AppUtils2.normalizeIdentifier(number);

        // An empty field counts as 0, but any other non-numeric text will throw here.
        int payment = parseAmount(pointsUse);
        // The first argument is the amount to send and the third is the first pool's holding; the
        // second pool covers whatever computeShare does not assign to the first.
        t.gasCoins = computeShare(payment, (balance.gasCoins) + (balance.gasCoins2), (balance.gasCoins));
        t.gasCoins2 = payment - t.gasCoins;

        payment = parseAmount(pointsUse2);
        t.rideCoins = computeShare(payment, (balance.rideCoins) + (balance.rideCoins2), (balance.rideCoins));
        t.rideCoins2 = payment - t.rideCoins;

        t.note = noteView.getText().toString();
        log.trace("sending coins: " + t.toString());
        // The local balance stays unchanged until the server reports success, so a failed call
        // leaves the screen and the pools as they were.
        ApiClient.enqueueCall(activity, ApiClient.service.sendArkCoin(t),
                new ApiCallback<ArkCoinTransaction>() {
                    @Override
                    public void onResponse(Call<ArkCoinTransaction> call, ApiResponse<ArkCoinTransaction> response) {
                        if (!response.isSuccessful()) {
                            // Status 470 gets its own SMS-specific message; every other
                            // unsuccessful status gets the generic one.
                            if (response.getCode() == 470)
                                ToastUtil.showResToast(activity, R.string.unable_to_send_coins_by_sms, Toast.LENGTH_SHORT);
                            else
                                ToastUtil.showResToast(activity, R.string.unable_to_send_coins, Toast.LENGTH_SHORT);
                            return;
                        }
                        ToastUtil.showResToast(activity, R.string.ark_coins_sent, Toast.LENGTH_SHORT);

                        // Subtracts exactly the split that was sent, so each pool matches what the
                        // transaction charged it before the bars are rebuilt.
                        balance.gasCoins = (balance.gasCoins) - (t.gasCoins);
                        balance.gasCoins2 = (balance.gasCoins2) - (t.gasCoins2);
                        balance.rideCoins = (balance.rideCoins) - (t.rideCoins);
                        balance.rideCoins2 = (balance.rideCoins2) - (t.rideCoins2);
                        balance.save();


                        // Runs after the deduction so the seek bar maxima and available labels
                        // reflect the new balance.
                        resetFields();
                    }

                    @Override
                    public void onFailure(Call<ArkCoinTransaction> call, Throwable t) {
                    }
                });
    }

    /**
     * Clears the recipient and note, then sets each bar back to 0 with its maximum equal to the
     * sum of that kind's two pools. It also writes the amount text, the available label and a
     * RangeInputFilter built from "0" and that sum.
     */
    private void resetFields() {
        recipientNumber.setText("");
        noteView.setText("");

        seekBar.setProgress(0);
        // Example: gas pools of 20 and 10 give a maximum of 30, shown as the available amount
        // while progress is 0.
        int maxProgress = (balance.gasCoins) + (balance.gasCoins2);
        seekBar.setMax(maxProgress);
        pointsUse.setText("0");
        String max = String.valueOf(maxProgress);
        pointsAvailable.setText(max);
        pointsUse.setFilters(new InputFilter[]{new RangeInputFilter("0", max)});

        maxProgress = (balance.rideCoins) + (balance.rideCoins2);
        seekBar2.setMax(maxProgress);
        seekBar2.setProgress(0);
        pointsUse2.setText("0");
        max = String.valueOf(maxProgress);
        pointsAvailable2.setText(String.valueOf(maxProgress));
        pointsUse2.setFilters(new InputFilter[]{new RangeInputFilter("0", max)});

        // Re-checked here because clearing the recipient and zeroing the bars may have changed
        // whether sending is possible.
        updateSendButton();

        // Warns when all four pools together hold nothing to send.
        if ((balance.gasCoins) + (balance.gasCoins2) + (balance.rideCoins) + (balance.rideCoins2) < 1) {
            ToastUtil.showResToast(activity, R.string.at_least_one_ark_coins, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads each row of the picked contact, skips rows without a phone, and then queries that
     * contact's phone rows by id. Each number is sorted into a home, mobile or work slot by its
     * type; a later number of the same slot overwrites an earlier one, and other types are
     * ignored.
     */
    public void loadContactNumbers(Uri contactData) {
        Cursor cursor2 = activity.getContentResolver().query(contactData, null, null, null, null);
        if (Integer.valueOf(cursor2.getCount()) < 1) {
            cursor2.close();
            return;
        }

        while (cursor2.moveToNext()) {
            String id = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts._ID));
            // The name is stored before the phone check, so it is set even for a contact that
            // turns out to have no number.
            contactName = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            if (Integer.parseInt(cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) < 1)
                continue;

            Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            while (phones.moveToNext()) {
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                switch (type) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        homeNumber = number;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    // Work mobile numbers share the mobile slot, which is the slot preferred when
                    // the recipient is filled in.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        mobileNumber = number;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    // Work and other numbers share one slot, the last in the preference order.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        workNumber = number;
                        break;
                }
                log.trace(contactName + ": " + homeNumber + ", " + mobileNumber + ", " + workNumber);
            }
            phones.close();
        }
        cursor2.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check whether the result is ok
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Clearing the slots first stops numbers or a name from an earlier pick surviving when
            // the new contact lacks them.
            homeNumber = "";
            mobileNumber = "";
            workNumber = "";
            contactName = "";
            loadContactNumbers(data.getData());
            log.trace("Numbers: " + homeNumber + ", " + mobileNumber + ", " + workNumber);

            // Preference order is mobile, then home, then work; a toast is shown if none was
            // found.
            if (!mobileNumber.isEmpty()) {
                setRecipientText(mobileNumber);
            } else if (!homeNumber.isEmpty()) {
                setRecipientText(homeNumber);
            } else if (!workNumber.isEmpty()) {
                setRecipientText(workNumber);
            } else {
                ToastUtil.showResToast(activity, R.string.unable_to_get_number, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast so the toasts, the content resolver and ApiClient calls have an Activity to use.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.send_coins_fragment, container, false);

        sendButton = (Button) view.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCoins();
            }
        });
        sendButton.setEnabled(false);
        // The button starts disabled; resetFields at the end of this method re-evaluates it once
        // all views are bound.
        sendButton.setText(getResources().getString(R.string.share_with_friends));

        pointsUse = (EditText) view.findViewById(R.id.points_use);
        pointsAvailable = (TextView) view.findViewById(R.id.points_available);
        pointsUse2 = (EditText) view.findViewById(R.id.points_use2);
        pointsAvailable2 = (TextView) view.findViewById(R.id.points_available2);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the bar into the amount field and shows what is left. Example: total 30
                // with progress 12 shows 12 to use and 18 available.
                pointsUse.setText(String.valueOf(progress));
                pointsAvailable.setText(String.valueOf((balance.gasCoins) + (balance.gasCoins2)-progress));
                updateSendButton();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pointsUse2.setText(String.valueOf(progress));
                pointsAvailable2.setText(String.valueOf((balance.rideCoins) + (balance.rideCoins2)-progress));
                updateSendButton();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pointsUse.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when the field loses focus, so partial input while typing does not
                // move the bar.
                if (hasFocus) {
                    return;
                }
                try {
                    Integer number = Integer.valueOf(pointsUse.getText().toString());
                    // SeekBar clamps progress to its range, so an out-of-range value lands at the
                    // nearest end. Empty or non-numeric text throws, is swallowed, and leaves the
                    // bar unchanged.
                    seekBar.setProgress(number);
                } catch (Exception ignored) {
                }
            }
        });

        pointsUse2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                try {
                    Integer number = Integer.valueOf(pointsUse2.getText().toString());
                    seekBar2.setProgress(number);
                } catch (Exception ignored) {
                }
            }
        });

        recipientNumber = (TextView) view.findViewById(R.id.number);
        recipientNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks the send button on every recipient edit, including edits made by
                // setRecipientText and resetFields.
                updateSendButton();
            }
        });

        view.findViewById(R.id.dropdown_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the contact picker, whose result onActivityResult turns into a recipient
                // number.
                pickContact();
            }
        });

        noteView = (TextView) view.findViewById(R.id.note);

        // Must run after every view above is found, since it writes to all of them and calls
        // updateSendButton.
        resetFields();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
