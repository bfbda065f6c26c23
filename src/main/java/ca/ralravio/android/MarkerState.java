/*
 * Mutable per-marker record holding an AMap BitmapDescriptor icon, an integer index, a tag made by
 * IdGenerator.generate() at construction, and the icon's width-to-height ratio. It also keeps
 * several float display values, an integer counter and a one-way dirty flag. Getters and setters
 * read or write single private fields directly, with no validation.
 */
package ca.ralravio.android;

import com.amap.api.maps.model.BitmapDescriptor;

public final class MarkerState
{
    private float aspectRatio = 1.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float scaleX = 1.0f;
    private float opacity = 1.0f;
    private boolean dirty = false;
    private float tilt = 0.0f;
    private float rotation = 0.0f;
    private float elevation = 0.0f;
    private float anchorX = 0.0f;
    private int count = 0;
    private BitmapDescriptor icon;
    private int index;
    private String tag;

    public MarkerState( BitmapDescriptor paramBitmapDescriptor,  int paramInt)
    {
        this.icon = paramBitmapDescriptor;
        this.index = paramInt;
        // The tag is set once here and has no setter, so it stays fixed for the instance's
        // lifetime.
        this.tag = IdGenerator.generate();
        // Width divided by height in double, so a 64×32 icon gives 2.0; with no icon the ratio
        // stays 1.0, and a zero height yields Infinity or NaN.
        if (this.icon != null)
            this.aspectRatio = (float)(1.0D * this.icon.getWidth() / this.icon.getHeight());
    }

    public final void markDirty()
    {
        // Nothing in this class clears the flag, so once set, isDirty stays true.
        this.dirty = true;
    }

    public final int getCount() {
        return this.count;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    /**
     * Reads rotation, the value given to setRotation; the value passed to setElevation is returned
     * by getOffsetY2.
     */
    public final float getElevation() {
        return this.rotation;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setScaleX( float paramFloat) {
        this.scaleX = paramFloat;
    }

    /**
     * Stores into offsetX, which getOffsetX reads back; setOffsetX in turn writes anchorX, which
     * getAnchorX reads.
     */
    public final void setAnchorX( float paramFloat) {
        this.offsetX = paramFloat;
    }

    public final void setElevation( float paramFloat)
    {
        this.elevation = paramFloat;
    }

    /**
     * No bounds: decrement can take count below zero, and int arithmetic wraps on overflow.
     */
    public final void increment() {
        this.count += 1;
    }

    public final float getAspectRatio() {
        return this.aspectRatio;
    }

    public final void setOpacity( float paramFloat)
    {
        this.opacity = paramFloat;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final float getTilt() {
        return this.tilt;
    }

    public final void setIndex( int paramInt)
    {
        this.index = paramInt;
    }

    public final float getOffsetY() {
        return this.offsetY;
    }

    public final void setOffsetX( float paramFloat)
    {
        this.anchorX = paramFloat;
    }

    public final void decrement() {
        this.count -= 1;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setTilt( float paramFloat) {
        this.tilt = paramFloat;
    }

    public final String getTag() {
        return this.tag;
    }

    public final float getOffsetY2() {
        return this.elevation;
    }

    public final void setOffsetY( float paramFloat) {
        this.offsetY = paramFloat;
    }

    public final float getAnchorX() {
        return this.anchorX;
    }

    public final BitmapDescriptor getIcon() {
        return this.icon;
    }

    public final void setRotation( float paramFloat) {
        this.rotation = paramFloat;
    }

    public final float getOpacity() {
        return this.opacity;
    }
}
