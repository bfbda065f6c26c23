/*
 * Shows a PDF fetched from the API and keeps the user on it for a fixed reading time before they
 * can move on to signing. launch puts the URL and title into the intent, and onCreate reads them
 * back, records the start time and calls loadPdf, which downloads the file, writes it to private
 * storage and renders it. Three seconds after creation the next button appears and a 30-second
 * countdown starts. When the countdown ends, readingFinished is set, which enables the button, the
 * back key and the toolbar home item. Clicking the button stores the elapsed seconds in
 * LocalSettings and then leaves through onBackPressed.
 */
package ca.ralravio.android.librarymain.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.UploadResult;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.Date;
import ca.ralravio.android.R;

public class PDFViewerActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(PDFViewerActivity.class);

    public static final String EXTRA_PDF_URL = "REQUEST_PDF_URL";
    public static final String EXTRA_PDF_TITLE = "REQUEST_PDF_TITLE";
    private String pdfUrl = "";
    private String title = "";
    private PDFView pdfView = null;
    private Button nextButton;
    private CountDownTimer countDownTimer;
    /**
     * Set only by the countdown's onFinish; onBackPressed and onOptionsItemSelected both test it,
     * so back and home are ignored until then.
     */
    private boolean readingFinished = false;
    /**
     * Wall-clock milliseconds taken in onCreate; the button's click handler subtracts this to get
     * the reading time.
     */
    private long startTime = 0L;

    private void startCountDown() {
        // The button stays disabled for the whole countdown, so its click handler only runs once
        // readingFinished is already true.
        nextButton.setEnabled(false);
        // 5_000*6 is 30,000 ms with a tick every second; the label shows whole seconds left by
        // integer division, e.g. 12,400 ms shows 12.
        countDownTimer = new CountDownTimer(5_000*6, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String s = "已阅读，开始签名 (" + millisUntilFinished / 1000 + ")";
                nextButton.setText(s);
            }
            @Override
            public void onFinish() {
                readingFinished = true;
                nextButton.setEnabled(true);
                nextButton.setText("已阅读，开始签名");
            }
        }.start();
    }

    public static void launch(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, PDFViewerActivity.class);
        intent.putExtra(PDFViewerActivity.EXTRA_PDF_URL, url);
        intent.putExtra(PDFViewerActivity.EXTRA_PDF_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * The success callback uses pdfView, which is why onCreate assigns it before calling this; the
     * request runs asynchronously through ApiClient.enqueueCall.
     */
    public void loadPdf(String pdfUrl) {
        Call<UploadResult> call = ApiClient.service.fetchWithKey(pdfUrl);
        ApiClient.enqueueCall(this, call, new ApiCallback<UploadResult>() {
            @Override
            public void onSuccess(Call<UploadResult> apiCall,
                                  ApiResponse<UploadResult> response) {
                // A non-successful response returns before anything is written, leaving the view
                // empty.
                if(!response.isSuccessful()) {return;}
                try {
                    // The directory and file name are fixed, so each load overwrites the previous
                    // t.pdf.
                    String xf = "t.pdf";
                    String dr = "tmp_pdf_234";
                    ApiClient.saveStreamToFile(getApplicationContext(), response.getData(),
                            dr, xf);

                    // Looks up the file in the private directory that getDir returns for the name
                    // passed to saveStreamToFile, and renders it only if it exists.
                    final File dir = PDFViewerActivity.this.getDir(dr, MODE_PRIVATE);
                    final File file = new File(dir, xf);
                    if(file != null && file.exists()) {
                        // succeeded
                        pdfView.fromFile(file).load();
                    } else {
                        // failed
                        logger.trace("pdf file not found. " + xf);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<UploadResult> apiCall, Throwable t) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // leaving is blocked until the reading countdown has finished
        if(readingFinished) {super.onBackPressed();}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_viewer_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = findViewById(R.id.toolbar_title);

        nextButton = findViewById(R.id.next);
        // The button starts hidden; 3,000 ms later it becomes visible and the 30 s countdown
        // begins, so signing is possible about 33 seconds after creation at the earliest.
        nextButton.setVisibility(View.GONE);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountDown();
                nextButton.setVisibility(View.VISIBLE);
            }
        }, 3_000);
        // By the time this can fire, readingFinished is true, so the onBackPressed call at the end
        // really leaves the screen.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save reading time
                long finishTime = new Date().getTime();
                LocalSettings s = LocalSettings.load();
                // Elapsed milliseconds become whole seconds, e.g. 45,600 ms is stored as 45.
                s.trainingReadTime = (finishTime - startTime) / 1000;
                s.save();
                logger.trace("reading time: " + s.trainingReadTime);

                //  go back (previous) activity
                onBackPressed();
            }
        });

        // Taken before the PDF request is sent, so the stored reading time includes the download.
        startTime = new Date().getTime();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // If the intent has extras but lacks either key, getString returns null and replaces
            // the empty default.
            pdfUrl = bundle.getString(EXTRA_PDF_URL);
            title = bundle.getString(EXTRA_PDF_TITLE);
        }

        titleTextView.setText(title);
        pdfView = findViewById(R.id.pdfView);
        loadPdf(pdfUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false before the countdown ends leaves every menu item, including the home
        // arrow, unhandled.
        if(!readingFinished) {
            return false;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
