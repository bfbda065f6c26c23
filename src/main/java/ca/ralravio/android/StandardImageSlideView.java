package ca.ralravio.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A slider page that shows just its image, filling the page.
 */
public class StandardImageSlideView extends ImageSlideView {

    public StandardImageSlideView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setupViews(imageView, imageView);
        return imageView;
    }
}
