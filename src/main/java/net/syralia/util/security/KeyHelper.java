package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for deriving and mixing keys.
 */
public class KeyHelper
{
  private final static String MAC = "HmacSHA256";

  /**
   * Derive a key from the master key and the given key: HmacSHA256 keyed with the master key
   * over the given key.
   */
  public static byte[] getStratifiedKey (byte[] mkey, byte[] key)
  {
    try {
      Mac mac = Mac.getInstance(MAC);
      // HMAC takes a key of any non-empty length. The result is always 32 bytes.
      mac.init(new SecretKeySpec(mkey, MAC));
      return mac.doFinal(key);
    } catch (GeneralSecurityException e) {
      // Only the cause's toString survives; the exception itself is not attached.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Exchange the bytes of other with those of data from offset on, no further than data's end;
   * a second call with the same arguments restores both arrays.
   */
  public static void swap (byte[] data, byte[] other, int offset)
  {
    // Both bounds apply. Example: data of 10, other of 4, offset 8 swaps data[8..9] with
    // other[0..1] and leaves other[2..3] as they are.
    for (int i = 0; i < other.length && offset + i < data.length; i++) {
      byte b = data[offset + i];
      data[offset + i] = other[i];
      other[i] = b;
    }
  }
}
