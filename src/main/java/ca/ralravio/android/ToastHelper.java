/*
 * Shows custom-styled Android toasts configured through a fluent builder. ToastBuilder collects
 * text, icon, colours, shape, border, corner and placement settings. show2 passes the builder to
 * the ToastHelper constructor, which inflates R.layout.custom_layout, fills its text and image
 * views, gives the view a GradientDrawable background and shows the toast at once. The static
 * show* methods are presets that chain builder setters and call show2, while showToast uses a
 * plain platform toast. The builder is read once, and the helper instance keeps no fields.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    //This is the only constructor
    public ToastHelper(ToastBuilder builder) {
        //Inflate the custom toast layout
        LayoutInflater li = (LayoutInflater) builder
                .context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root layout attributes are not resolved against a
        // parent view.
        View view = li.inflate(R.layout.custom_layout, null);
        //Initialize a toast text view
        TextView toastText = (TextView) view.findViewById(R.id.cltv);
        toastText.setText(builder.message);
        toastText.setTextColor(builder.textColor);
        //Set toast icon
        ImageView icon = (ImageView) view.findViewById(R.id.cliv);
        icon.setImageResource(builder.iconRes);
        //Create a rounded border
        GradientDrawable gd = new GradientDrawable();
        // mode goes straight to GradientDrawable.setShape, where 0 is RECTANGLE and 1 is OVAL.
        gd.setShape(builder.mode);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. The margin fields therefore act as corner radii: left rounds
        // top-left, top rounds top-right, bottom rounds bottom-right and right rounds bottom-left.
        gd.setCornerRadii(new float[]{
                builder.marginLeft, builder.marginLeft,
                builder.marginTop, builder.marginTop,
                builder.marginBottom, builder.marginBottom,
                builder.marginRight, builder.marginRight
        });
        gd.setColor(builder.fillColor);
        // padding is the border stroke width in pixels and backgroundColor is its colour, while
        // fillColor paints the inside; padding 0 draws no border.
        gd.setStroke(builder.padding, builder.backgroundColor);
        // Replaces any background that the inflated layout declared.
        view.setBackgroundDrawable(gd);
        //Create a toast
        Toast mToast = new Toast(builder.context);
        mToast.setView(view);
        mToast.setDuration(builder.duration);
        // Places the toast at the builder's gravity, offset 100 pixels along y and not at all
        // along x.
        mToast.setGravity(builder.gravity, 0, 100);
        //Display the toast
        mToast.show();
    }

    /**
     * Builder class
     */
    public static class ToastBuilder {

        private Context context;
        private String message;
        private int iconRes = 0;
        private int mode = 0;//RECTANGLE:0 & OVAL:1
        private int fillColor = Color.WHITE;//FILL COLOR
        private int backgroundColor = Color.BLACK;//BORDER COLOR
        private int textColor = Color.BLACK;
        private int padding = 15;
        private int duration = Toast.LENGTH_SHORT; //LENGTH_SHORT(0) & LENGTH_LONG(1)
        private int gravity = Gravity.BOTTOM;
        private int marginLeft = 0;
        private int marginTop = 0;
        private int marginRight = 0;
        private int marginBottom = 0;

        /**
         * Only context and message are needed. Every new builder starts with white fill, black
         * border and text, icon 0, a 15 px stroke, short duration, bottom gravity and zero radii.
         */
        public ToastBuilder(Context context, String message) {
            this.context = context;
            this.message = message;
            this.mode = 0;
            this.fillColor = Color.WHITE;
            this.backgroundColor = Color.BLACK;
            this.textColor = Color.BLACK;
            this.iconRes = 0;
        }

        public ToastBuilder setDuration(int duration) {
            this.duration = duration;
            return (this);
        }

        /**
         * These four values become corner radii in the ToastHelper constructor, not spacing around
         * the toast.
         */
        public ToastBuilder setMargins(int left, int top, int right, int bottom) {
            this.marginLeft = left;
            this.marginTop = top;
            this.marginRight = right;
            this.marginBottom = bottom;

            return (this);
        }

        public ToastBuilder setFillColor(int color) {
            this.fillColor = color;
            return (this);
        }

        public ToastBuilder setMode(int mode) {
            this.mode = mode;
            return (this);
        }

        /**
         * Sets the border stroke width, not inner spacing.
         */
        public ToastBuilder setPadding(int pad) {
            this.padding = pad;
            return (this);
        }

        public ToastBuilder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return (this);
        }

        public ToastBuilder setTextColor(int color) {
            this.textColor = color;
            return (this);
        }

        /**
         * Resource id for the ImageView; it stays 0 if this is never called.
         */
        public ToastBuilder setIconResource(int resource) {
            this.iconRes = resource;
            return (this);
        }

        public ToastBuilder setGravity(int gra) {
            this.gravity = gra;
            return (this);
        }

        /**
         * Building the ToastHelper shows the toast, so the instance itself is discarded.
         */
        public void show2() {
            new ToastHelper(this);
        }
    }

    /**
     * Most presets share a rectangle with a 10 px black border and radius 50 on every corner. They
     * differ only in fill colour, text colour and icon.
     */
    public static void showLoading(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.WHITE)
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.BLACK)
                .setIconResource(R.drawable.loading)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Uses the same icon as showFailed, but on a red fill with white text.
     */
    public static void showError(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.rgb(255, 59, 59))
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.failed)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    public static void showSuccess(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.WHITE)
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.BLACK)
                .setIconResource(R.drawable.success2)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    public static void showFailed(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.WHITE)
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.BLACK)
                .setIconResource(R.drawable.failed)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Red fill with white text and the mute icon.
     */
    public static void showWarning(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.rgb(204, 0, 0))
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.mute)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Blue fill with white text, reusing the loading icon.
     */
    public static void showInfo(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.rgb(51, 102, 204))
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.loading)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Shows a platform toast with the system layout and none of the builder styling.
     */
    public static void showToast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMuted(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.WHITE)
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.BLACK)
                .setIconResource(R.drawable.mute)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Mode and icon keep the builder defaults, rectangle and 0. Padding 0 leaves no border, and
     * setMargins(80, 0, 0, 80) gives the top-left and bottom-right corners radius 80 while the
     * other two stay square.
     */
    public static void showCompact(Context c, String message) {
        new ToastBuilder(c, message)
                .setPadding(0).setFillColor(Color.BLACK).setTextColor(Color.WHITE).setMargins(80, 0, 0, 80)
                .show2();
    }

    /**
     * Green fill with white text and the success icon; showSuccess uses a different success
     * drawable on white.
     */
    public static void showOk(Context c, String message) {
        new ToastBuilder(c, message)
                .setMode(GradientDrawable.RECTANGLE)
                .setFillColor(Color.rgb(23, 138, 26))
                .setBackgroundColor(Color.BLACK)
                .setPadding(10)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.success)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

}
