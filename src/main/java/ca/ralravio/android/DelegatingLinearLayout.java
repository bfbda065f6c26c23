/*
 * A LinearLayout that passes its drawing, opacity, drawable and option calls to an OverlayDelegate
 * built for it. It exposes drawSuper and isDelegateOpaque so the delegate can still reach the
 * plain LinearLayout drawing and opacity.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DelegatingLinearLayout extends LinearLayout implements LayoutDelegate {

    @NotNull
    private final OverlayDelegate delegate;

    public DelegatingLinearLayout(Context context) {
        // Chains to the two-argument constructor with no attributes, so both constructors create
        // the delegate.
        this(context, null);
    }

    public DelegatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The delegate is created only after super(...) returns, because it is handed this view.
        delegate = new OverlayDelegate(this);
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @NonNull
    @Override
    public DelegateState getDelegateState() {
        return delegate.getState();
    }

    @Override
    public void setBackgroundResourceId(@ResourceId int resourceId) {
        delegate.setBackgroundResourceId(resourceId);
    }

    @NonNull
    @Override
    public Drawable getDelegateDrawable() {
        return delegate.getDrawable();
    }

    @Override
    public void setDelegateDrawable(@NonNull Drawable drawable) {
        delegate.setDrawable(drawable);
    }

    @Override
    public void setDelegateOptions(@NonNull DelegateState options) {
        delegate.setState(options);
    }

    @Override
    public int getDelegateFlags() {
        return delegate.getFlags();
    }

    /**
     * Reports LinearLayout's own opacity, unlike the overridden isOpaque, which asks the delegate.
     */
    @Override
    public boolean isDelegateOpaque() {
        return super.isOpaque();
    }

    @Override
    public void resetDelegate() {
        delegate.reset();
    }

    @Override
    public void drawSuper(Canvas canvas) {
        // Lets the delegate draw the ordinary LinearLayout content without recursing into the
        // overridden draw.
        super.draw(canvas);
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // The final field is still null until the constructor assigns it, for example during
        // super(...), so drawing falls back to LinearLayout then.
        final OverlayDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        final OverlayDelegate delegate = this.delegate;
        // Same null fallback as draw, for opacity queries made before the delegate exists.
        if (delegate != null) {
            return delegate.isOpaque();
        } else {
            return super.isOpaque();
        }
    }



}
