package ca.ralravio.android;

/**
 * A ByteCodec that doesn't do any transformations.
 */
public final class IdentityCodec extends ByteTransformer {
    /**
     * Returns the same array it was given, so changes made by the caller show through.
     */
    @Override
    protected final byte[] process(byte[] input) {
        return input;
    }
}
