package net.syralia.util.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pseudo-random number generator in the manner of ANSI X9.31 with AES: the key K is the seed,
 * V starts as A, and I is the current time encrypted under K.
 */
public class PRNG
{
  private final Cipher aes;
  private final byte[] i;
  private byte[] v;

  /**
   * Construct a generator keyed with seed (16, 24 or 32 bytes) starting from the 16-byte A.
   */
  public PRNG (byte[] seed, byte[] A) throws GeneralSecurityException
  {
    // ECB without padding needs inputs in whole 16-byte blocks. Every input here is exactly one
    // block.
    aes = Cipher.getInstance("AES/ECB/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"));
    // Cloned so later changes to the caller's A don't reach V.
    v = A.clone();
    ByteBuffer time = ByteBuffer.allocate(16);
    // 8 bytes of millis, then 8 of nanoTime, fill the 16-byte block.
    time.putLong(System.currentTimeMillis()).putLong(System.nanoTime());
    i = aes.doFinal(time.array());
  }

  /**
   * Return the next 16 random bytes R = E(I xor V), and move V on to E(R xor I).
   */
  public byte[] getRandom () throws GeneralSecurityException
  {
    // xor takes its length from the first argument, so V must be at least 16 bytes.
    byte[] r = aes.doFinal(xor(i, v));
    v = aes.doFinal(xor(r, i));
    return r;
  }

  /**
   * Return the current V, the seed for a later generator.
   */
  public byte[] getSeed ()
  {
    // The array itself is returned. getRandom assigns a new array rather than changing this one.
    return v;
  }

  private static byte[] xor (byte[] a, byte[] b)
  {
    byte[] ret = new byte[a.length];
    for (int j = 0; j < a.length; j++) {
      ret[j] = (byte)(a[j] ^ b[j]);
    }
    return ret;
  }
}
