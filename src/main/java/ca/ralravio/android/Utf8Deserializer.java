/*
 * Wraps byte streams in UTF-8 readers and passes them to the reader-based parsing of
 * BaseDeserializer. The constructor argument goes to the superclass unchanged.
 */
package ca.ralravio.android;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class Utf8Deserializer extends BaseDeserializer {
   public Utf8Deserializer(int value) {
      super(value);
   }

   public Object readValue(InputStream stream) throws SerializationException, UnsupportedEncodingException {
      // InputStreamReader looks up the charset name and throws UnsupportedEncodingException if it
      // is unknown.
      return super.readValue(new InputStreamReader(stream, "utf8"));
   }

   public <T> T readValueWithType(InputStream stream, ValueBuilder<T> builder) throws SerializationException, UnsupportedEncodingException {
      return super.readValueWithType(new InputStreamReader(stream, "utf8"), builder);
   }
}
