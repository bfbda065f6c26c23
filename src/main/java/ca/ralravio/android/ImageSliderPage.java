/*
 * Abstract slider page that gathers one image source (URL, file or drawable resource) and its
 * display options through chained setters, then loads the image into an ImageView. A subclass
 * builds its view in createView and calls loadInto, which attaches the click listener, picks a
 * loader, configures the request and hides the loading bar when loading finishes. The three source
 * setters reject each other, so sources of different kinds can't be combined on one page. The load
 * listener hears of the start and of the success or failure of each load.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.R;

import java.io.File;

public abstract class ImageSliderPage {
    public enum ScaleType {
        CenterCrop,
        CenterInside,
        Fit,
        FitCenterCrop
    }
    protected Context context;
    private String description;
    private String url;
    private File file;
    /**
     * Zero means no resource; the setters and loadInto both test against 0.
     */
    private int imageResId;
    /**
     * Zero means no error image, and loadInto then skips error().
     */
    private int errorRes;
    private int placeholderRes;
    private Bundle bundle;
    private boolean loaded;
    /**
     * Fit is the default, so a page with no explicit scale type still gets fit().
     */
    private ScaleType scaleType = ScaleType.Fit;
    /**
     * Optional; when null, loadInto falls back to ImageLoader2.with(context) for each load.
     */
    private ImageLoader2 imageLoader;
    private ImageLoadListener loadListener;
    protected SliderClickListener clickListener;

    protected ImageSliderPage(Context context){
        this.context = context;
    }
    public ImageSliderPage setDescription(String description) {
        this.description = description;
        return this;
    }

    public ImageSliderPage setFile(File file) {
        // Throws if a URL or a non-zero resource id is already set; calling setFile again just
        // replaces the file.
        if(url !=null || imageResId !=0){
            throw new IllegalStateException("Call multi image function,you only have permission to call it once");
        }
        this.file = file;
        return this;
    }

    public int getErrorRes() {
        return errorRes;
    }

    public void setLoadListener(ImageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public String getUrl() {
        return url;
    }

    public ImageLoader2 getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader2 imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageSliderPage setClickListener(SliderClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * When you want to fill the ImageSlider,set this. Get image from drawable or color.
     * @param imageResId image res id.
     * */
    public ImageSliderPage setImageResId(int imageResId) {
        // Same exclusion rule as setFile: a URL or file already set makes this throw.
        if(url !=null||file!=null){
            throw new IllegalStateException("Call multi image function,you only have permission to call it once");
        }
        this.imageResId = imageResId;
        return this;
    }

    public String getDescription() {
        return description;
    }
    public abstract View createView();

    /**
     * The click listener goes on parent before any early return, so the page stays clickable even
     * when there is no image view or no source.
     */
    protected void loadInto(final View parent, ImageView targetImageView) {
        // Inside the anonymous listeners "this" would be the listener, so the page is captured
        // here.
        final ImageSliderPage slider = this;
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after loadInto still receives
                // clicks.
                if(clickListener !=null){
                    clickListener.onClick2(slider);
                }
            }
        });
        if(targetImageView ==null){
            return;
        }
        // onStart is sent before the source is checked; the returns further down send no onEnd.
        if(loadListener !=null){
            loadListener.onStart(slider);
        }
        ImageLoader2 imageLoader = this.imageLoader;
        if(imageLoader == null) {
            imageLoader = ImageLoader2.with(context);
        }
        ImageRequest requestCreator = null;
        // Sources are tried in the order URL, file, resource id; a resource id of 0 counts as
        // unset.
        if(url !=null){
            requestCreator = imageLoader.load(url);
        } else if(file !=null){
            requestCreator = imageLoader.load(file);
        } else if(imageResId !=0){
            requestCreator = imageLoader.load(imageResId);
        } else{
            return;
        }
        if(requestCreator ==null){
            return;
        }
        // Placeholder and error images are applied only when their ids are non-zero.
        if(getPlaceholderRes() !=0){
            requestCreator.placeholder(getPlaceholderRes());
        }
        if(getErrorRes() !=0){
            requestCreator.error(getErrorRes());
        }

        // CenterCrop and CenterInside call fit() before cropping; FitCenterCrop matches no case,
        // so no fit or crop is requested for it.
        switch (scaleType){
            case Fit:
                requestCreator.fit();
                break;
            case CenterCrop:
                requestCreator.fit().centerCrop();
                break;
            case CenterInside:
                requestCreator.fit().centerInside();
                break;
        }
        // Both callbacks report the outcome to the load listener first and then hide the loading
        // bar.
        requestCreator.into(targetImageView, new LoadCallback() {
            @Override
            public void onSuccess() {
                if(loadListener !=null){
                    loadListener.onEnd(true,slider);
                }
                // The bar is searched for inside parent; pages without it skip this. INVISIBLE
                // keeps the space the bar took in the layout.
                if(parent.findViewById(R.id.loading_bar) !=null){
                    parent.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError() {
                if(loadListener !=null){
                    loadListener.onEnd(false,slider);
                }

                if(parent.findViewById(R.id.loading_bar) !=null){
                    parent.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    public ScaleType getScaleType() {
        return scaleType;
    }

    public ImageSliderPage setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        return this;
    }

    public ImageSliderPage setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public ImageSliderPage setBundle(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    /**
     * Only stored for callers; nothing here reads it except isLoaded.
     */
    public ImageSliderPage setLoaded(boolean loaded) {
        this.loaded = loaded;
        return this;
    }

    /**
     * Sets the image shown when loading fails.
     * @param errorRes error image res id.
     * */
    public ImageSliderPage setErrorRes(int errorRes) {
        this.errorRes = errorRes;
        return this;
    }

    public int getPlaceholderRes() {
        return placeholderRes;
    }


    public Bundle getBundle() {
        return bundle;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Context getContext() {
        return context;
    }

    /**
     * When you want to fill the ImageSlider,set this. Get image from URL.
     * @param url image url.
     * */
    public ImageSliderPage setUrl(String url) {
        // Throws if a file or a non-zero resource id is already set, matching the other two source
        // setters.
        if(file !=null||imageResId!=0){
            throw new IllegalStateException("Call multi image function,you only have permission to call it once");
        }
        this.url = url;
        return this;
    }

    public interface SliderClickListener{
        void onClick2(ImageSliderPage imageSlider);
    }

    public interface ImageLoadListener{
        void onStart(ImageSliderPage target);
        void onEnd(boolean succeed, ImageSliderPage target);
    }
}
