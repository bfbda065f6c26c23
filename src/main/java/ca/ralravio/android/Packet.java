/*
 * Generic message holder that pairs a type string, normally one of the constants below, with an
 * optional payload of type T. Both fields are public and mutable.
 */
package ca.ralravio.android;

public class Packet<T> {
   public static final String MESSAGE = "message";
   public static final String NOOP = "noop";
   public static final String OPEN = "open";
   public static final String CLOSE = "close";
   public static final String PING = "ping";
   public static final String PONG = "pong";
   public static final String UPGRADE = "upgrade";
   public static final String ERROR = "error";
   public String type;
   public T data;

   /**
    * Leaves data null, for packet types that carry no payload.
    */
   public Packet(String type) {
      this(type, null);
   }

   public Packet(String type, T data) {
      this.type = type;
      this.data = data;
   }
}
