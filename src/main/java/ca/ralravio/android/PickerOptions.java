/*
 * A Serializable builder whose setters each set one field and return this for chaining.
 * PhotoPicker stores it in its fragment arguments and reads the package-private fields directly.
 */
package ca.ralravio.android;

import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.Serializable;

/**
 * How PhotoPicker's dialog looks and what it hands back: the title, the camera and gallery buttons
 * (text, icon, the icon's side of the text, laid out side by side or one above the other), the
 * cancel button's text, the text shown while a picked photo is being prepared, and the longest
 * side in pixels a picked photo is scaled down to (0: kept as it is).
 */
public class PickerOptions implements Serializable {
    /**
     * Empty strings are still applied, so an unset title shows an empty title.
     */
    String title = "";
    String cameraButtonText = "";
    String galleryButtonText = "";
    String cancelText = "";
    String progressText = "";
    /**
     * Drawable resource ids; 0 shows no icon on that button.
     */
    int cameraIcon = 0;
    int galleryIcon = 0;
    /**
     * LinearLayout.VERTICAL stacks the buttons and LinearLayout.HORIZONTAL puts them side by side.
     */
    int buttonOrientation = LinearLayout.VERTICAL;
    /**
     * The horizontal part, with START and END resolved by layout direction, picks left or right of
     * the text, and the vertical part picks top or bottom; both can apply at once.
     */
    int iconGravity = Gravity.LEFT;
    /**
     * At 0 or below the photo is kept as it is; above 0 this is the pixel limit for the longest
     * side.
     */
    int maxSize = 0;

    public PickerOptions setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public PickerOptions setCameraIcon(int cameraIcon) {
        this.cameraIcon = cameraIcon;
        return this;
    }

    public PickerOptions setGalleryIcon(int galleryIcon) {
        this.galleryIcon = galleryIcon;
        return this;
    }

    public PickerOptions setCameraButtonText(String cameraButtonText) {
        this.cameraButtonText = cameraButtonText;
        return this;
    }

    public PickerOptions setGalleryButtonText(String galleryButtonText) {
        this.galleryButtonText = galleryButtonText;
        return this;
    }

    public PickerOptions setButtonOrientation(int buttonOrientation) {
        this.buttonOrientation = buttonOrientation;
        return this;
    }

    public PickerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickerOptions setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PickerOptions setProgressText(String progressText) {
        this.progressText = progressText;
        return this;
    }

    public PickerOptions setIconGravity(int iconGravity) {
        this.iconGravity = iconGravity;
        return this;
    }
}
