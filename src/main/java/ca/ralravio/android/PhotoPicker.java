/*
 * A DialogFragment made with open(options) and shown with start(activity). onCreateDialog builds
 * the camera and gallery buttons and a hidden progress text. Each button hands the fragment to
 * EasyImage, whose result comes back through onActivityResult. The first picked file goes to
 * prepare, which scales it on a worker thread and posts deliver back to the main thread; an
 * EasyImage error goes straight to deliver. deliver informs the host activity and dismisses the
 * dialog.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.aprilapps.easyphotopicker.ChooserType;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * A dialog that asks for a photo from the camera or the gallery (through EasyImage). A picked
 * photo whose longest side is over the options' max size is scaled down into a JPEG next to it;
 * the photo, or the error that stopped the pick, goes to the activity the picker was started from
 * when it is a PhotoPickListener, and the dialog closes. A cancelled camera or gallery leaves the
 * dialog open; its cancel button closes it.
 */
public class PhotoPicker extends DialogFragment {
    private static final Logger3 LOG = LoggerFactory.getLogger(PhotoPicker.class);
    /**
     * The tag under which show adds the fragment to the fragment manager.
     */
    private static final String TAG = "PhotoPicker";
    /**
     * The Bundle key that open and options() share.
     */
    private static final String OPTIONS = "options";

    private EasyImage easyImage;
    private View buttons;
    private TextView progress;

    /**
     * The options ride in the fragment arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static PhotoPicker open(PickerOptions options) {
        PhotoPicker picker = new PhotoPicker();
        Bundle args = new Bundle();
        args.putSerializable(OPTIONS, options);
        picker.setArguments(args);
        return picker;
    }

    public void start(Activity activity) {
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException.
        show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }

    private PickerOptions options() {
        // requireArguments throws IllegalStateException when the picker was not made through open.
        return (PickerOptions) requireArguments().getSerializable(OPTIONS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PickerOptions options = options();
        // A new EasyImage is built each time the dialog is created, and onActivityResult uses the
        // latest one.
        easyImage = new EasyImage.Builder(requireContext())
                .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                .build();

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(requireContext());
        // Expects LinearLayout.HORIZONTAL or LinearLayout.VERTICAL, which decides how the two
        // buttons are laid out.
        row.setOrientation(options.buttonOrientation);
        row.setGravity(Gravity.CENTER);
        row.addView(button(options.cameraButtonText, options.cameraIcon, options.iconGravity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the fragment, not the activity, makes the camera's result arrive in this
                // fragment's onActivityResult.
                easyImage.openCameraForImage(PhotoPicker.this);
            }
        }));
        row.addView(button(options.galleryButtonText, options.galleryIcon, options.iconGravity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                easyImage.openGallery(PhotoPicker.this);
            }
        }));
        // Kept so that prepare can hide the buttons while it works.
        buttons = row;
        content.addView(row);
        progress = new TextView(requireContext());
        progress.setText(options.progressText);
        progress.setGravity(Gravity.CENTER);
        // Stays hidden until prepare shows it.
        progress.setVisibility(View.GONE);
        content.addView(progress);

        return new AlertDialog.Builder(requireContext())
                .setTitle(options.title)
                .setView(content)
                .setNegativeButton(options.cancelText, null)
                .create();
    }

    private TextView button(String text, int icon, int iconGravity, View.OnClickListener listener) {
        TextView button = new TextView(requireContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        // Resolves START and END against the layout direction, so START in a right-to-left layout
        // becomes RIGHT.
        int side = Gravity.getAbsoluteGravity(iconGravity, button.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = iconGravity & Gravity.VERTICAL_GRAVITY_MASK;
        // A resource id of 0 draws nothing. A gravity such as LEFT|TOP puts the icon both left of
        // and above the text.
        button.setCompoundDrawablesWithIntrinsicBounds(
                side == Gravity.LEFT ? icon : 0,
                vertical == Gravity.TOP ? icon : 0,
                side == Gravity.RIGHT ? icon : 0,
                vertical == Gravity.BOTTOM ? icon : 0);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        easyImage.handleActivityResult(requestCode, resultCode, data, requireActivity(), new DefaultCallback() {
            @Override
            public void onMediaFilesPicked(MediaFile[] files, MediaSource source) {
                // Only the first picked file is used; prepare receives the File this call returns.
                prepare(files[0].OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0());
            }

            @Override
            public void onImagePickerError(Throwable error, MediaSource source) {
                // An error result carries no file and closes the dialog like a success.
                deliver(new PickResult(null, error));
            }
        });
    }

    /** Scales the picked photo off the main thread, showing the progress text meanwhile. */
    private void prepare(final File picked) {
        // Swapping the buttons for the progress text stops a second pick while this one is being
        // prepared.
        buttons.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // Read on the main thread before the worker starts, so the worker only touches local
        // values.
        final int maxSize = options().maxSize;
        // The worker uses this handler to get the result back onto the main thread, where deliver
        // touches the fragment and the activity.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PickResult result;
                try {
                    result = new PickResult(scaleDown(picked, maxSize), null);
                } catch (IOException e) {
                    // A file that cannot be read or written still ends in a result, so the dialog
                    // closes.
                    result = new PickResult(null, e);
                }
                final PickResult done = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(done);
                    }
                });
            }
        }).start();
    }

    private void deliver(PickResult result) {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, and then the warning path runs.
        if (activity instanceof PhotoPickListener) {
            ((PhotoPickListener) activity).onPhotoPicked(result);
        } else {
            LOG.warning("no listener for the picked photo");
        }
        // Allows dismissal even after the activity has saved its state, which a posted result can
        // follow.
        dismissAllowingStateLoss();
    }

    /**
     * The file as it is when its longest side fits maxSize (or maxSize is 0); else a JPEG beside it
     * whose longest side is maxSize.
     */
    static File scaleDown(File file, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the width and height, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // An undecodable file reports a width and height of -1, which ends here.
        if (longest <= 0) {
            throw new IOException("Not an image: " + file);
        }
        // A maxSize of 0 or less, or a photo that already fits, returns the original file without
        // writing anything.
        if (maxSize <= 0 || longest <= maxSize) {
            return file;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Finds the largest power-of-two sample that still keeps the longest side at maxSize or
        // above. With 3000 and 1000, the sample stops at 2 and decodes to 1500.
        while (longest / (decode.inSampleSize * 2) >= maxSize) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        // The scale is taken from the decoded bitmap, because sampling can round its sizes. For
        // 1500 and 1000 this gives 0.667, and the longest side becomes 1000.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            // Math.max(1, ...) keeps a very thin side at least one pixel wide.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        // Strips only the last extension, so "a.b.png" becomes "scaled_a.b.jpg". A file already at
        // that name is overwritten.
        File scaled = new File(file.getParentFile(), "scaled_" + file.getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        OutputStream out = new FileOutputStream(scaled);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + scaled);
            }
        } finally {
            // The stream is closed even when compress fails or throws.
            out.close();
        }
        return scaled;
    }
}
