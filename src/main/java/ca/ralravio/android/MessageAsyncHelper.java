/*
 * Reads and sets a Message's asynchronous flag across Android versions. From API 22 the calls go
 * straight through. On API 16 to 21 they are tried, and after a NoSuchMethodError they are skipped
 * for the rest of the process. Below 16, reads give false and writes do nothing.
 */
package ca.ralravio.android;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import org.jetbrains.annotations.NotNull;

public final class MessageAsyncHelper {
   private static boolean asyncSupported = true;
   private static boolean asyncFallbackEnabled = true;

   private MessageAsyncHelper() {
   }

   @SuppressLint({"NewApi"})
   public static boolean isMessageAsync(@NotNull Message message) {
      boolean result = false;
      int sdk = Build.VERSION.SDK_INT;
      if(sdk >= 22) {
         result = message.isAsynchronous();
      } else if(asyncFallbackEnabled && sdk >= 16) {
         try {
            result = message.isAsynchronous();
         } catch (NoSuchMethodError e) {
            asyncFallbackEnabled = false;
         }
      }

      return result;
   }

   @SuppressLint({"NewApi"})
   public static void setMessageAsync(@NotNull Message message, boolean async) {
      int sdk = Build.VERSION.SDK_INT;
      if(sdk >= 22) {
         message.setAsynchronous(async);
      } else if(asyncSupported && sdk >= 16) {
         try {
            message.setAsynchronous(async);
         } catch (NoSuchMethodError e) {
            asyncSupported = false;
         }
      }

   }
}
