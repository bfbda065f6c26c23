package ca.ralravio.android;

/**
 * Static helpers that write a two-field record and a byte sequence through a PayloadWriter
 */
public final class QrBitWriter extends BaseEncoder {
    public static int encodeHeader(final PayloadWriter codeWriter, byte frameType, int chunkCount) {
        // Two slots are reserved, and each field is written to a fixed slot index before finish is
        // called.
        codeWriter.reserve(2);
        codeWriter.writeInt(1, chunkCount);
        codeWriter.writeByte(0, frameType);
        return codeWriter.finish();
    }

    public static int encodeBytes(PayloadWriter codeWriter, byte[] frames) {
        // An empty array appends no bytes, so only this record comes before finishPayload.
        codeWriter.writeRange(1, frames.length, 1);
        // bytes are appended back to front
        for (int index = (frames.length - 1); index >= 0; index--) {
            codeWriter.append(frames[index]);
        }
        return codeWriter.finishPayload();
    }
}
