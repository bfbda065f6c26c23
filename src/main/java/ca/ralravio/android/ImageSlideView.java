/*
 * An abstract base for pages of the daimajia slider library; subclasses supply the view the slider
 * shows.
 */
package ca.ralravio.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * One page of the image slider: the slider shows the view getView builds; setupViews puts the
 * page's image into it.
 */
public abstract class ImageSlideView extends BaseSliderView {

    protected ImageSlideView(Context context) {
        super(context);
    }

    /**
     * Returns this so calls can chain; image(int) sets a drawable resource as the page's image.
     */
    public ImageSlideView setImageId(int imageId) {
        image(imageId);
        return this;
    }

    protected void setupViews(View view, ImageView imageView) {
        // The library's bindEventAndShow wires the page's click handling and loads the image into
        // imageView.
        bindEventAndShow(view, imageView);
    }
}
