/*
 * Shows a splash screen that may play a sequence of stored ad images with a countdown before
 * routing to the home screen for the saved app type. onCreate decides from the saved launch
 * counter and last ad time whether to show ads at all. setupViews sorts the ads, and showAds shows
 * them one at a time: each CountDownTimer's onFinish calls showAds again until no ad remains.
 * Skipping, running out of ads, or any exception in onCreate all end in goToMain, which finishes
 * this activity.
 */
package ca.ralravio.android.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.ralravio.android.AdItem;
import ca.ralravio.android.AdManager;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.push.SocketIOConnector;
import ca.ralravio.android.librarymain.introduction.IntroductionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SplashActivity extends Activity {
    private static final Logger3 logger = LoggerFactory.getLogger(SplashActivity.class);
    public static String adsDirName = "ads";
    private int countdownSeconds = 0;
    private ImageView adImage;
    private List<AdItem> adItems = new ArrayList<>();
    private int shownAdIndex = -1;
    private TextView skipText;
    private CountDownTimer countDownTimer;

    private void setupViews() {
        setContentView(R.layout.el);
        adImage = (ImageView) findViewById(R.id.kt);
        skipText = (TextView) findViewById(R.id.yf);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // skip stops the countdown, which would otherwise open home a second time
                if (countDownTimer != null) countDownTimer.cancel();
                onAdsFinished();
            }
        });

        // show ads
        AdManager adManager = AdManager.getInstance();
        // Sorts the manager's own list in place by ascending order, so showAds can move forward by
        // comparing against shownAdIndex.
        Collections.sort(adManager.adItems, new Comparator<AdItem>() {
            @Override
            public int compare(AdItem adItem, AdItem t1) {
                if (adItem.order == t1.order)
                    return 0;
                else if (adItem.order < t1.order)
                    return -1;
                else
                    return 1;
            }
        });

        adItems = adManager.adItems;
        showAds();
    }

    private void goToMain() {
        int type = LocalSettings.load().appType;
        AppTypeActivity.routeToHome(this, type, null);

        // Finishing removes the splash, so back navigation from home does not return here.
        finish();
    }

    private boolean checkFirstTimeUsing() {
        LocalSettings localSettings = LocalSettings.load();
        logger.debug("isFirstTimeUsingApp: " + localSettings.isFirstTimeUsingApp);
        if (localSettings.isFirstTimeUsingApp) {
            localSettings.isFirstTimeUsingApp = false;
            localSettings.save();
            return false;
        } else {
            return false;
        }
    }

    private void showIntroduction() {
        ArrayList<Integer> imgIds = new ArrayList<>();
        imgIds.add(R.drawable.co);
        imgIds.add(R.drawable.cp);
        imgIds.add(R.drawable.cq);
        IntroductionActivity.start(this, AppTypeActivity.class, imgIds);
    }

    private void showAds() {
        for (AdItem ad : adItems) {
            // An ad qualifies only if its order is greater than the last shown one. With orders 1,
            // 1, 2, the second ad of order 1 is skipped and the next call goes straight to order
            // 2.
            if (ad.isValid(true) && !ad.fileName.isEmpty() && shownAdIndex < ad.order) {
                logger.trace("showing ads pic " + ad.order + ", " + ad.name + ". " + ad.duration);
                loadAdImage(this, adImage, ad);
                shownAdIndex = ad.order;
                // The duration is in milliseconds and the timer ticks every 100 ms, so this counts
                // tenths of a second. For 3000 ms it starts at 30: the first tick shows 30/10 = 3,
                // and later ticks show 2, 1, then 0 as the value falls.
                countdownSeconds = ad.duration / 100;
                countDownTimer = new CountDownTimer(ad.duration, 100) {
                    @Override
                    public void onTick(long l) {
                        skipText.setText("跳过" + countdownSeconds-- / 10);
                    }

                    @Override
                    public void onFinish() {
                        showAds();
                    }
                }.start();

                // Returning here leaves the remaining ads to the next showAds call from onFinish.
                return;
            } else {
                logger.trace("skip ads pic " + ad.order + ", " + ad.name + ", " + ad.fileName + ". " + ad.duration);
            }
        }

        // Reached when no later ad qualifies, including when the list is empty.
        onAdsFinished();
    }

    private void onAdsFinished() {
        goToMain();
    }

    public static boolean loadAdImage(Context context, ImageView view, AdItem adItem) {
        // Images are read from the app's private directory named by adsDirName. When the file is
        // missing, the method returns false without touching the view.
        File fileDir = context.getDir(adsDirName, Context.MODE_PRIVATE);
        File file = new File(fileDir, adItem.fileName);
        if (!file.exists()) {
            logger.trace("ads pic not found " + adItem.order + ", " + adItem.name);
            return false;
        }
        view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocketIOConnector.INSTANCE.register(getApplicationContext());
        try {
            int count = AdManager.getInstance().getValidAdsCount();
            logger.trace("valid ads count: " + count);
            if (count < 1) {
                goToMain();
            } else {
                LocalSettings settings = LocalSettings.load();
                long currentTime = new Date().getTime();
                int adsTimes = settings.adsTimes;
                long diff = currentTime - settings.adsLastTime;
                // Ads show when the saved count is even or more than an hour (3,600,000 ms) has
                // passed, and showing them resets the count to 1. Within the hour, a launch at
                // count 1 goes home and stores 2, and the next launch sees 2 and shows ads, so ads
                // appear on every second launch.
                if (adsTimes % 2 == 0 || diff > 1000 * 3600) {
                    settings.adsTimes = 1;
                    settings.adsLastTime = currentTime;
                    settings.save();
                    setupViews();
                } else {
                    settings.adsTimes = adsTimes + 1;
                    settings.save();
                    goToMain();
                }
            }
        } catch (Exception e) {
            goToMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown so its onFinish cannot call showAds and open home after the
        // activity is destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }
}
