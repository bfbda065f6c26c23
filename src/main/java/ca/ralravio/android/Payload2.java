/*
 * A mutable holder that stores a status, data bytes, a MIME type and trailer bytes exactly as
 * passed.
 */
package ca.ralravio.android;

public final class Payload2 {
   public int status;
   public byte[] data;
   public String mimeType;
   public byte[] trailer;

   public Payload2(int status, byte[] data, String mimeType, byte[] trailer) {
      this.status = status;
      this.data = data;
      this.mimeType = mimeType;
      this.trailer = trailer;
   }
}
