/*
 * Stand-in for the daimajia image slider's SliderLayout (the library's served build does not
 * match the obfuscated names the app uses). A RelativeLayout that keeps its slides in order and a
 * current position, and shows the current slide: a slide that is a View is shown as is, any other
 * slide through its public no-argument getView() returning a View (called once per slide). A
 * horizontal fling moves to the next or previous slide, wrapping around at the ends. Each change
 * of the current position is reported to the page-change listeners (see the listener interface
 * for the order). It never cycles on its own, so stopAutoCycle has nothing to stop.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.Tricks.O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SliderLayout extends RelativeLayout {

    private final List<Object> slides = new ArrayList<Object>();
    private final Map<Object, View> slideViews = new IdentityHashMap<Object, View>();
    private final List<O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O> listeners =
            new ArrayList<O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O>();
    private int currentPosition = 0;
    private GestureDetector gestureDetector;

    public SliderLayout(Context context) {
        super(context);
        init(context);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (slides.size() < 2 || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                int step = velocityX < 0 ? 1 : -1;
                setCurrentPosition((currentPosition + step + slides.size()) % slides.size());
                return true;
            }
        });
    }

    /** Appends a slide; the first slide added is shown at once. */
    public <T> void addSlider(T slide) {
        if (slide == null) {
            throw new IllegalArgumentException("slide is null");
        }
        slides.add(slide);
        if (slides.size() == 1) {
            currentPosition = 0;
            showCurrent();
        }
    }

    /** There is no automatic cycling in this stand-in; nothing to stop. */
    public void stopAutoCycle() {
    }

    /** Makes the slide at position current; with no slides, only 0 is accepted and nothing happens. */
    public void setCurrentPosition(int position) {
        if (slides.isEmpty() && position == 0) {
            return;
        }
        if (position < 0 || position >= slides.size()) {
            throw new IllegalArgumentException("No slide at position " + position);
        }
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        showCurrent();
        List<O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O> snapshot =
                new ArrayList<O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O>(listeners);
        for (O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O listener : snapshot) {
            listener.OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000(position);
        }
        for (O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O listener : snapshot) {
            listener.OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.SCROLL_STATE_SETTLING);
        }
        for (O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O listener : snapshot) {
            listener.onPageScrolled(position, 0f, 0);
        }
        for (O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O listener : snapshot) {
            listener.OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.SCROLL_STATE_IDLE);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addOnPageChangeListener(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.OO0O0000OO0O0O00O0O0O0OO00OO000OO000O listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        if (flung) {
            // The fling is taken by the slider; the children see the gesture end there.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        super.dispatchTouchEvent(event);
        // Taken even when no child takes it, so the rest of the gesture (and a fling) arrives.
        return true;
    }

    private void showCurrent() {
        removeAllViews();
        View view = viewOf(slides.get(currentPosition));
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View viewOf(Object slide) {
        if (slide instanceof View) {
            return (View) slide;
        }
        if (slideViews.containsKey(slide)) {
            return slideViews.get(slide);
        }
        View view = null;
        try {
            Method getView = slide.getClass().getMethod("getView");
            if (View.class.isAssignableFrom(getView.getReturnType())) {
                getView.setAccessible(true);
                view = (View) getView.invoke(slide);
            }
        } catch (NoSuchMethodException e) {
            view = null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot get the view of slide " + slide, e);
        }
        slideViews.put(slide, view);
        return view;
    }
}
