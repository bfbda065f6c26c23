package ca.ralravio.android;

/**
 * A ByteCodec that doesn't do any transformations.
 */
public final class IdentityCodec extends ByteCodec2 {
    /**
     * Returns the same array it was given, so changes made by the caller show through.
     */
    @Override
    protected final byte[] transform(byte[] input) {
        return input;
    }
}
