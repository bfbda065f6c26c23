/*
 * Opens the intro screen through its start helper from a blank caller with three slide images,
 * then moves the slider either by synthetic swipes or by jumping straight to the last slide and
 * pressing enter. Each test checks which screen, if any, the intro started, both with a target
 * screen and with none.
 */
package ca.ralravio.android.librarymain.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ca.ralravio.android.R;
import ca.ralravio.android.librarymain.login.LoginActivity;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * J05: the intro slides, opened as the system would (nothing in the app opens them), go on to the
 * target screen once every slide has been seen, or at once from the last slide's enter button.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
    /**
     * Three images give slide positions 0 to 2, so position 2 is the last slide.
     */
    private static final ArrayList<Integer> IMAGES = new ArrayList<>(Arrays.asList(
            R.drawable.coins_from, R.drawable.coins_to, R.drawable.icon_success));

    @Test
    public void seeingEverySlideGoesOnToTheTarget() {
        IntroductionActivity intro = open(LoginActivity.class);
        SliderLayout slider = intro.findViewById(R.id.slider);
        swipe(slider);
        swipe(slider);
        // After two swipes the last slide is showing but nothing has been started yet; only the
        // third swipe, made from the last slide, starts the target.
        assertEquals(2, slider.getCurrentPosition());
        assertNull(shadowOf(intro).getNextStartedActivity());

        swipe(slider);
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enterOnTheLastSlideGoesOnOnlyWithATarget() {
        IntroductionActivity intro = open(LoginActivity.class);
        SliderLayout slider = intro.findViewById(R.id.slider);
        slider.setCurrentPosition(2);
        slider.findViewById(R.id.enter).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // An intent carrying only the image list and no target; enter on the last slide must then
        // start nothing.
        Intent noTarget = new Intent(intro, IntroductionActivity.class).putIntegerArrayListExtra(IntroductionActivity.EXTRA_IMAGE_ID_LIST, IMAGES);
        IntroductionActivity alone = Robolectric.buildActivity(IntroductionActivity.class, noTarget).setup().get();
        SliderLayout aloneSlider = alone.findViewById(R.id.slider);
        aloneSlider.setCurrentPosition(2);
        aloneSlider.findViewById(R.id.enter).performClick();
        assertNull(shadowOf(alone).getNextStartedActivity());
    }

    /** A finger moving right to left across the slider, then a second for the slide to settle. */
    private static void swipe(View slider) {
        // The down time is shared by all three events, which are spaced 20 ms apart.
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The finger moves from 90% to 30% of the width at half the height, enough travel to count
        // as a swipe.
        float[] xs = {slider.getWidth() * 0.9f, slider.getWidth() * 0.6f, slider.getWidth() * 0.3f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], y, 0));
        }
        // Advances the main looper one second so the slide scroll finishes before the position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static IntroductionActivity open(Class<?> target) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses the intro's own start helper, so the extras under test are the ones it puts on the
        // intent.
        IntroductionActivity.start(caller, target, IMAGES);
        return Robolectric.buildActivity(IntroductionActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }
}
