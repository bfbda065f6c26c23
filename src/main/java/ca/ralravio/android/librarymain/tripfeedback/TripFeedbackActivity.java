/*
 * Collects a text note about a trip and posts it as trip feedback. The note is kept in the shared
 * FeedbackDraft singleton: onResume fills the field from it, and onStop writes the field back and
 * saves it, so unsent text is kept when the screen is left. On submit, the trimmed note is checked
 * and copied into the draft. The draft also gets a request id, taken from the temporary or the
 * current ride request depending on the fromHistory extra, and a type for passenger or driver. It
 * is then sent through ApiClient. On success the stored draft is replaced with an empty one and
 * the screen closes.
 */
package ca.ralravio.android.librarymain.tripfeedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.FeedbackDraft;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.R;

public class TripFeedbackActivity extends AppCompatActivity {
    private static final Logger3 LOG = LoggerFactory.getLogger(TripFeedbackActivity.class);
    private static final String FROM_HISTORY_KEY = "FromHistory";
    private EditText noteEdit;
    /**
     * Defaults to true, matching the default used when onCreate reads the extra, so a missing
     * extra means the note is about a ride from history.
     */
    private boolean fromHistory = true;

    public static void start(Activity activity, Boolean fromHistory) {
        Intent intent = new Intent(activity, TripFeedbackActivity.class);
        intent.putExtra(FROM_HISTORY_KEY, fromHistory);
        activity.startActivity(intent);
    }

    private void submitFeedback() {
        final String note = noteEdit.getText().toString().trim();
        if (note.isEmpty()) {
            ToastUtil.showResToast(this, R.string.note_cannot_empty, 0);
            return;
        }
        // Length is counted after trimming, so 1024 characters pass and 1025 are rejected, while
        // surrounding spaces do not count.
        if (note.length() > 1024) {
            ToastUtil.showResToast(TripFeedbackActivity.this, R.string.note_too_long, 0);
            return;
        }
        FeedbackDraft feedback = FeedbackDraft.getInstance();
        // The note goes into the shared draft before the call, so it stays there even when the
        // send fails.
        feedback.note = note;
        RideRequest rideRequest;
        // fromHistory picks which saved ride request supplies the request id and the passenger and
        // driver ids.
        if (fromHistory) {
            rideRequest = RideRequest.loadTmpRequest();
        } else {
            rideRequest = RideRequest.loadRideRequest();
        }
        User user = User.getInstance();

        String requestId = rideRequest.requestId;
        feedback.requestId = requestId;
        // Type is 0 when the user is the passenger and 1 when the user is the driver; if the uid
        // matches neither, the draft keeps whatever type it already held.
        if (user.uid.equals(rideRequest.passengerId)) {
            // feedback sent by the passenger
            feedback.type = 0;
        } else if (user.uid.equals(rideRequest.driverId)) {
            // feedback sent by the driver
            feedback.type = 1;
        }
        LOG.trace("type: " + feedback.type + ", rid: " + requestId);
        ApiClient.enqueueCall(this, ApiClient.service.sendTripFeedback(feedback), new ApiCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                if (response.isSuccessful()) {
                    ToastUtil.showResToast(TripFeedbackActivity.this, R.string.send_feedback_succeed, 0);
                    // Saving a fresh FeedbackDraft overwrites the stored draft so the sent note
                    // does not come back.
                    new FeedbackDraft().save();
                    // reset form fields
                    noteEdit.setText("");
                    finish();
                } else {
                    ToastUtil.showResToast(TripFeedbackActivity.this, R.string.send_failed, 0);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_feedback_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Make sure title is set to our customized one
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noteEdit = (EditText) findViewById(R.id.note);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        Intent intent = getIntent();
        // Reads the extra written by start; when the extra is absent, the default true is used.
        fromHistory = intent.getBooleanExtra(FROM_HISTORY_KEY, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returns true to show the up arrow was handled, so super does not act on it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeedbackDraft feedback = FeedbackDraft.getInstance();
        // Restores any unsent note each time the screen returns to the front.
        noteEdit.setText(feedback.note);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FeedbackDraft feedback = FeedbackDraft.getInstance();
        // Saves the untrimmed text as typed; trimming happens only on submit.
        feedback.note = noteEdit.getText().toString();
        feedback.save();
    }
}
