/*
 * Holds a text for QR rendering with ZXing: load stores the text, and toBitmap encodes it.
 */
package ca.ralravio.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a text, such as a link, as a QR code image.
 */
public class ImageLoader {
    /**
     * The output is always 512 by 512 pixels; ZXing scales the modules to fit and adds its default
     * margin.
     */
    private static final int SIZE = 512;
    private final String text;

    private ImageLoader(String text) {
        this.text = text;
    }

    public static ImageLoader load(String text) {
        return new ImageLoader(text);
    }

    /**
     * The QR code as a square black-on-white bitmap, or null when the text cannot be encoded.
     */
    public Bitmap toBitmap() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            // One ARGB int per pixel, 262,144 in all, about 1 MB for the array.
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major order: index y*512+x, so x=3, y=2 lands at 1027.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // Encoding errors, such as text too long for a QR code, give null, so callers must
            // check the result.
            return null;
        }
    }
}
