/*
 * Decodes an image only when its reported format is UPC-A, UPC-E, EAN-8 or EAN-13, returning null
 * for other formats or when the extracted text fails the length check; accepted text comes back
 * paired with a UPC-A form.
 */
package ca.ralravio.android;

/**
 * Reads UPC-A, UPC-E, EAN-8 and EAN-13 barcodes.
 */
public final class EanUpcReader extends OneDReaderBase {

    @Override
    public BarcodeResult decode(final BinaryImage bitmap) {
        final BarcodeFormat supportedFormats = bitmap.getFormat();
        if (supportedFormats == BarcodeFormat.UPC_A || supportedFormats == BarcodeFormat.UPC_E || supportedFormats == BarcodeFormat.EAN_8 || supportedFormats == BarcodeFormat.EAN_13) {
            final String isoText = extractText(bitmap);

            if (!isValidLength(isoText, isoText.length())) {
                return null;
            }

            // Only eight-character UPC-E text is expanded; UPC-E of other lengths and the other
            // three formats use the extracted text as both values.
            final String upcaText = (supportedFormats == BarcodeFormat.UPC_E && isoText.length() == 8) ? UpcEConverter.convertToUpcA(isoText) : isoText;

            return new BarcodeResult(isoText, upcaText);
        } else {
            return null;
        }
    }

}
