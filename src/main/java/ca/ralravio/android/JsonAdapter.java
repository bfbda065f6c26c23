/*
 * Base for converting values of type T to and from JSON. Subclasses supply read and write on
 * streaming readers and writers. The final methods wrap Readers, strings, Writers and element
 * trees in those streams and then delegate to read or write. nullSafe wraps an adapter so that
 * JSON null becomes a Java null and back without reaching the wrapped read or write.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public abstract class JsonAdapter<T> {
    public abstract T read(JsonReader jsonreader)
            throws IOException;

    public abstract void write(JsonWriter jsonwriter,
                               T obj)
            throws IOException;

    public final JsonAdapter<T> nullSafe() {
        return new JsonAdapter<T>() {
            @Override
            public T read(final JsonReader reader) throws IOException {
                // nextNull consumes the null token, so the reader is positioned past it when null
                // is returned.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }

                return JsonAdapter.this.read(reader);
            }

            @Override
            public void write(final JsonWriter writer,
                              final T value) throws IOException {
                if (value == null) {
                    writer.nullValue();
                } else {
                    JsonAdapter.this.write(writer,
                                           value);
                }
            }
        };
    }

    public final T fromReader(final Reader reader) throws IOException {
        return this.read(new JsonReader(reader));
    }

    public final T fromString(final String string) throws IOException {
        return this.fromReader(new StringReader(string));
    }

    /**
     * Reads the tree through JsonTreeReader and rethrows any IOException unchecked as
     * JsonIOException.
     */
    public final T fromJsonTree(final JsonElement jsonTree) {
        try {
            JsonReader reader = new JsonTreeReader(jsonTree);
            return this.read(reader);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    public final void toWriter(final Writer writer,
                               final T value) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        this.write(jsonWriter,
                   value);
    }

    /**
     * Writing to a StringWriter is not expected to raise IOException, so one is turned into an
     * AssertionError instead of being declared.
     */
    public final String toJson(final T value) {
        StringWriter stringWriter = new StringWriter();
        try {
            this.toWriter(stringWriter,
                          value);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return stringWriter.toString();
    }

    /**
     * Writes into a JsonTreeWriter and returns the tree it built. The cast at the end depends on
     * the writer created just above.
     */
    public final JsonElement toJsonTree(final T value) {
        try {
            JsonWriter writer = new JsonTreeWriter();
            this.write(writer,
                       value);
            return ((JsonTreeWriter) writer).get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
