package ca.ralravio.android;

/**
 * Byte array transformer backed by {@link ByteCodec}.
 */
public final class ByteTransformer extends ByteCodec2 {


	/**
	 * Base constructor.
	 */
	public ByteTransformer() {
		super();
	}
	
	
	/**
	 * Constructor taking another codec.
	 *
	 * @param callback The codec passed to the base class.
	 */
	public ByteTransformer(final ByteCodec2 callback) {
		super(callback);
	}
	
	
	/**
	 * Encodes the specified byte array.
	 *
	 * @param bytes The byte array.
	 *
	 * @return The encoded byte array.
	 */
	@Override
	protected final byte[] transform(final byte[] bytes) {
		// The result depends only on the input and ByteCodec.encode, not on any state of this
		// instance.
		return ByteCodec.encode(bytes);
	}


}
