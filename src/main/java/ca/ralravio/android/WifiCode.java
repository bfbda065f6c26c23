/*
 * Models a WIFI: QR payload, adding username, phone and encryption to the inherited ssid, password
 * and hidden fields. buildQrString writes the set fields as escaped KEY:value; pairs after the
 * prefix. parse reads them back, undoing the escaping. fromString and toString wrap these two
 * methods as the entry and exit points.
 */
package ca.ralravio.android;

import java.util.Map;

public class WifiCode extends QrPayload {
   /**
    * These keys name the fields inside the WIFI: string, but buildQrString and parse use the same
    * letters as literals, so changing a constant alone does not change the format.
    */
   public static final String USERNAME_KEY = "U";
   public static final String PHONE_KEY = "PH";
   public static final String ENCRYPTION_KEY = "E";
   private String username;
   private String phone;
   private String encryption;

   /**
    * Reverses escape by turning each backslash pair back into the character it protects. parse
    * applies it to every field value except H.
    */
   public static String unescape(String s) {
      return s.replace("\\\\", "\\").replace("\\,", ",").replace("\\;", ";").replace("\\.", ".").replace("\\\"", "\"").replace("\\'", "'");
   }

   /**
    * Builds a fresh instance and fills it through parse, so null or non-WIFI input throws
    * IllegalArgumentException.
    */
   public static WifiCode fromString(String s) {
      WifiCode o = new WifiCode();
      o.parse(s);
      return o;
   }

   /**
    * Backslashes are doubled first, so the backslashes added later for , ; . " and ' are not
    * doubled again. For example, a;b becomes a\;b.
    */
   public static String escape(String s) {
      return s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace(".", "\\.").replace("\"", "\\\"").replace("'", "\\'");
   }

   public void applyPhone(String s) {
      this.setPhone(s);
   }

   public WifiCode setUsername(String s) {
      this.username = s;
      return this;
   }

   public String getPhone() {
      return this.phone;
   }

   public WifiCode setPhone(String s) {
      this.phone = s;
      return this;
   }

   @Override
   public String buildQrString() {
      // Fields are added only when non-null. For example, ssid Home and password p;w give
      // WIFI:S:Home;P:p\;w; followed by the H pair.
      StringBuilder b = new StringBuilder("WIFI:");
      if (this.getSsid() != null) {
         b.append("S").append(":").append(escape(this.getSsid())).append(";");
      }

      if (this.getUsername() != null) {
         b.append("U").append(":").append(escape(this.getUsername())).append(";");
      }

      if (this.getPassword() != null) {
         b.append("P").append(":").append(escape(this.getPassword())).append(";");
      }

      if (this.getEncryption() != null) {
         b.append("E").append(":").append(escape(this.getEncryption())).append(";");
      }

      if (this.getPhone() != null) {
         b.append("PH").append(":").append(escape(this.getPhone())).append(";");
      }

      // H is written on every call, unescaped, using whatever getHidden returns.
      b.append("H").append(":").append(this.getHidden()).append(";");
      return b.toString();
   }

   public String getUsername() {
      return this.username;
   }

   @Override
   public QrCodeParser parse(String s) {
      // Rejects null or any text not starting with WIFI:, and strips that 5-character prefix
      // before splitting.
      if (s != null && s.startsWith("WIFI:")) {
         // split on semicolons that are not escaped with a backslash
         Map<String, String> params = RegexSplitter.split(s.substring(5), "(?<!\\\\);");
         // A key missing from the text leaves its field untouched, so parsing into a used object
         // keeps the old values.
         if (params.containsKey("S")) {
            this.setSsid(unescape(params.get("S")));
         }

         if (params.containsKey("P")) {
            this.setPassword(unescape(params.get("P")));
         }

         // Username, encryption and phone go through the applyX methods, which forward to their
         // setters.
         if (params.containsKey("U")) {
            this.applyUsername(unescape(params.get("U")));
         }

         if (params.containsKey("E")) {
            this.applyEncryption(unescape(params.get("E")));
         }

         if (params.containsKey("PH")) {
            this.applyPhone(unescape(params.get("PH")));
         }

         if (params.containsKey("H")) {
            // Stored raw, without unescape, which matches how buildQrString writes H.
            this.setHidden(params.get("H"));
         }

         return this;
      } else {
         throw new IllegalArgumentException("this is not a valid WIFI code: " + s);
      }
   }

   public void applyEncryption(String s) {
      this.setEncryption(s);
   }

   public void applyUsername(String s) {
      this.setUsername(s);
   }

   public String getEncryption() {
      return this.encryption;
   }

   public WifiCode setEncryption(String s) {
      this.encryption = s;
      return this;
   }

   @Override
   public String toString() {
      // Returns the full QR text, password included, so printing an instance shows it.
      return this.buildQrString();
   }
}
