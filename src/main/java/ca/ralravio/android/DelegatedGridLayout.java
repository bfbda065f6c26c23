/*
 * A GridLayout that hands its overlay handling to an OverlayDelegate built around this view. That
 * covers the overlay id, drawable, info, cache building and teardown, drawing and opacity.
 * superDraw and superIsOpaque expose GridLayout's own draw and isOpaque, which the overridden
 * versions no longer reach.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridLayout;

public class DelegatedGridLayout extends GridLayout implements LayoutDelegate {

    /**
     * Field initialisers run only after GridLayout's constructor returns, so this is still null
     * during that constructor despite the annotation.
     */
    @NotNull
    private final OverlayDelegate delegate = new OverlayDelegate(this);

    /**
     * Chains to the two-argument constructor with no attributes.
     */
    public DelegatedGridLayout(Context context) {
        this(context, null);
    }

    public DelegatedGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cache building and destruction are delegated with no extra work here.
     */
    @Override
    public void buildCache() {
        delegate.buildCache();
    }

    @Override
    @NonNull
    public OverlayInfo getOverlayInfo() {
        return delegate.getOverlayInfo();
    }

    @Override
    public void setOverlayId(@ResourceId int overlayId) {
        delegate.setOverlayId(overlayId);
    }

    @Override
    @NonNull
    public Drawable getOverlayDrawable() {
        return delegate.getOverlayDrawable();
    }

    @Override
    public void setOverlayDrawable(@NonNull Drawable overlay) {
        delegate.setOverlayDrawable(overlay);
    }

    @Override
    public void setOverlayInfo(@NonNull OverlayInfo overlayProperties) {
        delegate.setOverlayInfo(overlayProperties);
    }

    @Override
    public int getOverlayId() {
        return delegate.getOverlayId();
    }

    /**
     * Calls GridLayout's isOpaque directly, bypassing the override below that would route back
     * through the delegate.
     */
    @Override
    public boolean superIsOpaque() {
        return super.isOpaque();
    }

    @Override
    public void destroyCache() {
        delegate.destroyCache();
    }

    /**
     * Calls GridLayout's draw directly, so using it cannot loop back into the delegated draw
     * override.
     */
    @Override
    public void superDraw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // the delegate is not yet set while the superclass constructor runs
        if (delegate != null) {
            delegate.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        // Same null guard as draw, since opacity can be queried while the superclass constructor
        // is still running.
        if (delegate != null) {
            return delegate.isOpaque();
        } else {
            return super.isOpaque();
        }
    }
}
