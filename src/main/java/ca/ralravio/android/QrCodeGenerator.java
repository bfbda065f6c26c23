/*
 * Holds the settings that subclasses use to render data as a QR code: a hint map, a 125x125 size,
 * PNG format and a BarcodeWriter. generate hands the text and these settings to the writer.
 * encodeToStream and writeTo both call the subclass's writeImage and wrap any exception in
 * QrGenerationException. Temp files take their suffix from the lower-cased format name and are
 * deleted when the JVM exits.
 */
package ca.ralravio.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * <p>
 * QrCodeGenerator is responsible for encoding data into a QR Code and writing it to some target (bytes, file, etc)
 * </p>
 */
public abstract class QrCodeGenerator {

    protected final HashMap<EncodeHintType, Object> hints = new HashMap<>();

    protected int width = 125;
    protected int height = 125;
    protected ImageFormat format = ImageFormat.PNG;
    protected BarcodeWriter writer;

    /**
     * Requires writer to be non-null, either set through setWriter or by a subclass; otherwise
     * this throws NullPointerException.
     */
    public QrImage generate(String dataToEncode) throws WriterException {
        return writer.encode(dataToEncode, BarcodeFormat.QR_CODE, width, height, hints);
    }

    protected File createTempFile() throws IOException {
        File codeFile = File.createTempFile("QRCode", "." + this.format.toString().toLowerCase());
        codeFile.deleteOnExit();
        return codeFile;
    }

    protected File createPrefixedTempFile(String prefix) throws IOException {
        File codeFile = File.createTempFile(prefix, "." + this.format.toString().toLowerCase());
        codeFile.deleteOnExit();
        return codeFile;
    }

    public void setWriter(final BarcodeWriter writer) {
        this.writer = writer;
    }

    public BarcodeWriter getWriter() {
        return writer;
    }

    /**
     * Returns the in-memory buffer that writeImage filled. Checked and runtime exceptions alike
     * become QrGenerationException.
     */
    public ByteArrayOutputStream encodeToStream() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            writeImage(os);
            return os;
        } catch (final Exception e) {
            throw new QrGenerationException("Failed to create QR image from text due to underlying exception", e);
        }
    }

    /**
     * Uses the same exception wrapping as encodeToStream, but the output goes into the caller's
     * stream.
     */
    public void writeTo(OutputStream os) {
        try {
            writeImage(os);
        } catch (final Exception e) {
            throw new QrGenerationException("Failed to create QR image from text due to underlying exception", e);
        }
    }

    public abstract File getFile();

    public abstract File createFile(String dataToEncode);

    protected abstract void writeImage(OutputStream stream) throws IOException, WriterException;

}
