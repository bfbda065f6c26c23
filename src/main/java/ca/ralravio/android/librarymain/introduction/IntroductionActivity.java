/*
 * Shows a full-screen slider of images given by resource id, then hands off to a target activity.
 * start packs the target class name and the id list into an Intent, and onCreate reads them back.
 * Each image but the last gets a plain slide, and the last gets an IntroductionSlide with an enter
 * button. A page-change listener records each page as scrolling settles. Once as many distinct
 * pages are recorded as there are images, it navigates to the target half a second later.
 */
package ca.ralravio.android.librarymain.introduction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ca.ralravio.android.ImageSlideView;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.StandardImageSlideView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import ca.ralravio.android.R;

/**
 * this activity is dependent on the layouts and ids in R
 */
public class IntroductionActivity extends AppCompatActivity  {

    public static final String EXTRA_IMAGE_ID_LIST = "EXTRA_IMAGE_ID_LIST";
    private static final Logger3 LOG = LoggerFactory.getLogger(IntroductionActivity.class);

    /**
     * Keys are slider positions already seen; only the number of keys is used, and the value is
     * always 1.
     */
    Map<Integer, Integer> viewedPages = new HashMap<>();
    int pageCount=0;

    /**
     * Read from the launching Intent; if it is null, neither the listener nor the last slide's
     * button navigates.
     */
    public Class<?> targetClass;

    SliderLayout slider;

    private void hideSystemUi() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        slider.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public static <T> void start(Activity context, Class<T> target, ArrayList<Integer> imageResources){
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.putExtra(Navigator.TARGET_CLASS_EXTRA, target.getName());
        intent.putIntegerArrayListExtra(EXTRA_IMAGE_ID_LIST, imageResources);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction_activity);
        targetClass = Navigator.getTargetClass(getIntent());
        slider = findViewById(R.id.slider);

        // The extra must be present, because a null list would fail at size().
        ArrayList<Integer> images = getIntent().getIntegerArrayListExtra(EXTRA_IMAGE_ID_LIST);
        pageCount = images.size();

        LOG.trace("IntroductionActivity image count: " + pageCount);

        // add standard image slide views to slider
        for (int i = 0; i < pageCount - 1; i++) {
            // The loop stops one short of the last image. With 3 images, images 0 and 1 become
            // standard slides and image 2 goes to the IntroductionSlide; with 0 images no slide is
            // added.
            ImageSlideView imageSlide = new StandardImageSlideView(this);
            imageSlide.setImageId(images.get(i));
            slider.addSlider(imageSlide);
        }
        // add the last slide, which has an enter button
        if (pageCount > 0) {
            ImageSlideView imageSlide = new IntroductionSlide(this);
            imageSlide.setImageId(images.get(pageCount - 1));
            slider.addSlider(imageSlide);
        }

        slider.stopAutoCycle();
        slider.setCurrentPosition(0);
        slider.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

                // The argument is a scroll state despite its name, and only the value 2 runs the
                // check.
                if (position == 2) {
                    /** mark the current page as viewed and see if all pages have been viewed */

                    viewedPages.put(slider.getCurrentPosition(), 1);
                    // Only distinct positions count, so revisiting a page adds nothing. With 4
                    // images, nothing happens until positions 0 to 3 have each been recorded.
                    if (viewedPages.size() < pageCount ) {
                        return;
                    }
                    LOG.trace("all pages have been reviewed");

                    // Posting on the slider runs the hand-off on the UI thread after 500 ms.
                    slider.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (targetClass != null) {
                                Navigator.navigate(IntroductionActivity.this, targetClass);
                            }
                        }
                    }, 500);
                }

            }
            // these two overrides are not used
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){ }
            @Override
            public void onPageSelected(int state) { }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like back, and the item still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate, so slider is already set when its system UI flags are applied.
        hideSystemUi();
    }
    @Override
    protected void onStop() {
        slider.stopAutoCycle();
        super.onStop();
    }
}
