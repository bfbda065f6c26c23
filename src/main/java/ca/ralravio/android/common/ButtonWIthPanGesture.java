/*
 * A button that reports taps and horizontal drags to an optional PanListener. Each touch event
 * first goes to a GestureDetector, whose listener reports scrolls as an X offset from the press
 * point and single taps as onTap. onTouchEvent then signals pan start on ACTION_DOWN and pan end
 * on ACTION_UP, and both paths share panDelta.
 */
package ca.ralravio.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;

public class ButtonWIthPanGesture extends androidx.appcompat.widget.AppCompatButton
{
    private static final Logger3 LOGGER = LoggerFactory.getLogger(ButtonWIthPanGesture.class);

   GestureListener gestureListener = new GestureListener();
   /**
    * Field initializers run after the super constructor, so getContext is already set here.
    */
   GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

   /**
    * The offset in pixels from the down point to the latest scroll point. A press at x=100 dragged
    * to x=160 gives 60, and dragging back to x=80 gives -20.
    */
   private float panDelta;
    
   
    public ButtonWIthPanGesture(Context context) 
    {
        super(context);
    }

    public PanListener panListener = null;

    public abstract static class PanListener
    {
        abstract public void onTap();

        abstract public void onPanStart();

        abstract public void onPanMove(double delta);

        abstract public void onPanEnd(double speed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        
        // The detector has already run, so a tap reports onTap before onPanEnd(0). The value
        // passed as speed is the last offset, for example 60, and it is then cleared.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (panListener != null)
               panListener.onPanEnd(panDelta);
            panDelta = 0;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (panListener != null)
                panListener.onPanStart();

            panDelta = 0;
        }
        
        // The event is consumed without calling super, so the button's own click and pressed-state
        // handling never run, and taps reach callers only through onTap.
        return true;
    }

    public void onPanCancel()
    {
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            panDelta =  e2.getAxisValue(MotionEvent.AXIS_X) - e1.getAxisValue(MotionEvent.AXIS_X);

            if (panListener != null)
                panListener.onPanMove(panDelta);

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            if (panListener != null)
                panListener.onTap();
            
            return true;
        }

    }


    public ButtonWIthPanGesture(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonWIthPanGesture(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
