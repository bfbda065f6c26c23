package ca.ralravio.android;

/**
 * Converts all appended byte data to json formatted text on retrieval.
 *
 * <pre>
 * {
 *     "log": "log record 1"
 * },
 * {
 *     "log": "log record 2"
 * }
 * ...
 * </pre>
 */
public final class JsonLogStream
        extends AbstractLogStream
{
    /** The record buffer. */
    private StringBuilder builder = new StringBuilder();

    /** Set to true if the next record is to be the first one. */
    private boolean firstEntry = true;

    /**
     * Initializes an empty stream.
     */
    public JsonLogStream()
    {
        super();
    }

    /**
     * Initializes a stream that will pump converted data to the provided stream.
     *
     * @param drain
     *            the stream to pump data to
     */
    public JsonLogStream(AbstractLogStream drain)
    {
        super(drain);
    }

    @Override
    protected final byte[] drain(final byte[] byteBuffer)
    {
        // Returns all buffered records joined, then resets so the next call starts a fresh list
        // without a leading comma.
        output = ByteCodec.encode(builder.toString());
        firstEntry = true;
        builder.delete(0, builder.length());
        return output;
    }

    @Override
    public final void append2(final byte[] byteBuffer)
    {
        String recordBody = ByteCodec.decode(byteBuffer);

        // The comma goes before every record except the first, e.g. two records give
        // {"log":"a"},{"log":"b"}.
        if (firstEntry)
        {
            firstEntry = false;
        }
        else
        {
            builder.append(",");
        }
        // The record text is escaped so that quotes, backslashes and control characters stay valid JSON.
        builder.append("{").append("\"log\":").append("\"").append(escapeJson(recordBody)).append("\"").append("}");
    }

    /**
     * Escapes text for use inside a JSON string literal.
     *
     * @param text
     *            the text to escape
     * @return the escaped text
     */
    private static String escapeJson(final String text)
    {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20)
                    {
                        escaped.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }
}
