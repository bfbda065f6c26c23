/*
 * Turns the bytes from a chained log stream into a JSON object. The encoded bytes fill the "els"
 * array. A formatted string, encrypted by the given codec and then encoded, becomes "pinfo". The
 * format is looked up by key and filled with the stored arguments on every wrap call.
 */
package ca.ralravio.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ProtectedEnvelope extends AbstractLogStream {
  private Context context;
  private String formatKey;
  private ByteCodec2 encrypter;
  private Object[] formatArgs;

  public ProtectedEnvelope(Context context, AbstractLogStream abstractLogStream, ByteCodec2 encrypter, String resourceKey, Object... args) {
    super(abstractLogStream);
    this.context = context;
    this.formatKey = resourceKey;
    this.encrypter = encrypter;
    this.formatArgs = args;
  }

  private String resolveFormat() {
    String result;
    try {
      result = String.format(ByteCodec.formatOf(formatKey), formatArgs);
    } catch (Throwable e) {
      e.printStackTrace();
      result = "";
      ErrorReporter2.report(e, "ofm", "gpj");
    }
    return result;
  }

  @Override
  protected final byte[] wrap(byte[] bytes) throws CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
    final String encoded = ByteCodec.encodeToString(bytes);
    // An empty or null encoding makes wrap return null before any format lookup or encryption.
    if (TextUtils.isEmpty(encoded)) {
      return null;
    } else {
      String format = resolveFormat();

      // The encoded bytes go between the brackets without quoting or escaping, so they form the
      // array's raw contents.
      return ByteCodec.toBytes("{\"pinfo\":\"" + ByteCodec.encodeToString(encrypter.wrap(ByteCodec.toBytes(format))) + "\","
              + "\"els\":[" + encoded + "]}");
    }
  }

}
