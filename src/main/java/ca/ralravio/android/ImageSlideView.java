package ca.ralravio.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * One page of the image slider: the slider shows the view getView builds; setupViews puts the
 * page's image into it.
 */
public abstract class ImageSlideView {
    private final Context context;
    private int imageId;

    protected ImageSlideView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ImageSlideView setImageId(int imageId) {
        this.imageId = imageId;
        return this;
    }

    public abstract View getView();

    protected void setupViews(View view, ImageView imageView) {
        if (imageView != null && imageId != 0) {
            imageView.setImageResource(imageId);
        }
    }
}
