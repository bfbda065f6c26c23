/*
 * Stand-in for EasyImage (pl.aprilapps.easyphotopicker, not on Maven Central; the member
 * names are the obfuscated ones the app uses). A plain image picker over the system's intents:
 * - Opening shows a chooser (titled with the builder's title) for the picker the chooser type
 *   names (CAMERA_AND_DOCUMENTS: ACTION_GET_CONTENT for openable images; CAMERA_AND_GALLERY:
 *   ACTION_PICK on the media store's images), with the camera (ACTION_IMAGE_CAPTURE) offered next
 *   to it, started for result with REQUEST_CODE from the activity or fragment given.
 * - handleActivityResult ignores other request codes. RESULT_OK with a content URI: the URI's
 *   data is copied to a new file under the cache dir's "easy_image" folder and handed back as one
 *   MediaFile (DOCUMENTS or GALLERY). RESULT_OK with the camera's "data" bitmap (the camera is
 *   started without an output file, so it answers a thumbnail): the bitmap is saved there as a
 *   JPEG (CAMERA_IMAGE). Any other result code: onCanceled(CHOOSER). A result that cannot be read
 *   or copied: onImagePickerError.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    /** Request code of the chooser; results with other codes are not EasyImage's. */
    public static final int REQUEST_CODE = 0x3A71;

    private static final String FOLDER = "easy_image";

    private final String chooserTitle;
    private final ChooserType chooserType;

    private EasyImage(String chooserTitle, ChooserType chooserType) {
        this.chooserTitle = chooserTitle;
        this.chooserType = chooserType;
    }

    /** Opens the chooser from an activity; the result comes to its onActivityResult. */
    public void OO000OO00O00OOO0000O0000O0OOO0OO00000(Activity activity) {
        activity.startActivityForResult(createChooserIntent(), REQUEST_CODE);
    }

    /** Opens the chooser from a fragment; the result comes to its onActivityResult. */
    public void O0O000OO0OOOOOOOOOO00OO0OOOOOOOOOO00O(androidx.fragment.app.Fragment fragment) {
        fragment.startActivityForResult(createChooserIntent(), REQUEST_CODE);
    }

    /** Opens the camera alone from a fragment (EasyImage's openCameraForImage; PhotoPicker). */
    public void openCameraForImage(androidx.fragment.app.Fragment fragment) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE);
    }

    /** Opens the gallery alone from a fragment (EasyImage's openGallery; PhotoPicker). */
    public void openGallery(androidx.fragment.app.Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE);
    }

    /** Hands a result of this picker's request to the callbacks; other results are ignored. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                     O0OO0OO00OO00O00000O00OO00000O00O0O00 callbacks) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(MediaSource.CHOOSER);
            return;
        }
        MediaSource source = pickerSource();
        MediaFile picked;
        try {
            Uri uri = data != null ? data.getData() : null;
            Bundle extras = data != null ? data.getExtras() : null;
            Object thumbnail = extras != null ? extras.get("data") : null;
            if (uri != null) {
                picked = new MediaFile(copyToCache(activity, uri));
            } else if (thumbnail instanceof Bitmap) {
                source = MediaSource.CAMERA_IMAGE;
                picked = new MediaFile(saveToCache(activity, (Bitmap) thumbnail));
            } else {
                throw new IOException("The picker answered no image");
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source);
            return;
        }
        callbacks.onMediaFilesPicked(new MediaFile[]{picked}, source);
    }

    private MediaSource pickerSource() {
        return chooserType == ChooserType.CAMERA_AND_GALLERY ? MediaSource.GALLERY : MediaSource.DOCUMENTS;
    }

    private Intent createChooserIntent() {
        Intent picker;
        if (chooserType == ChooserType.CAMERA_AND_GALLERY) {
            picker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType("image/*");
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(picker, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    private static File newCacheFile(Context context, String extension) throws IOException {
        File dir = new File(context.getCacheDir(), FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("picked_", "." + extension, dir);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String extension = null;
        try {
            String mimeType = resolver.getType(uri);
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
        } catch (RuntimeException e) {
            // No type known for the URI: the file keeps the default extension.
            extension = null;
        }
        File file = newCacheFile(context, extension != null ? extension : "jpg");
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            file.delete();
            throw new IOException("Cannot open " + uri);
        }
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (!copied) {
                file.delete();
            }
        }
        return file;
    }

    private static File saveToCache(Context context, Bitmap bitmap) throws IOException {
        File file = newCacheFile(context, "jpg");
        boolean written = false;
        OutputStream out = new FileOutputStream(file);
        try {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            if (!written) {
                file.delete();
            }
        }
        if (!written) {
            throw new IOException("Cannot write the camera image");
        }
        return file;
    }

    /** Builds an EasyImage; the default chooser type is CAMERA_AND_DOCUMENTS. */
    public static class Builder {

        private String chooserTitle = "";
        private ChooserType chooserType = ChooserType.CAMERA_AND_DOCUMENTS;

        /** The context is not kept: results are read through the activity given to them. */
        public Builder(Context context) {
        }

        /** Sets the chooser's title. */
        public Builder OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000(String title) {
            this.chooserTitle = title;
            return this;
        }

        public Builder setChooserType(ChooserType type) {
            this.chooserType = type;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(chooserTitle, chooserType);
        }
    }
}
