package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption in CBC mode with PKCS5 padding; the AES key is the first 32 bytes of the
 * EncrKey and the IV the 16 bytes after them.
 */
public class Encryption implements IEncrypt
{
  private final static String CIPHER = "AES/CBC/PKCS5Padding";
  /**
   * An EncrKey must hold at least 48 bytes: 32 key bytes, then 16 IV bytes. Any bytes after the
   * first 48 are ignored.
   */
  private final static int KEY_BYTES = 32;
  private final static int IV_BYTES = 16;

  private EncrKey key;
  /**
   * Until a set method is called, key is null and process throws NullPointerException.
   */
  private int mode;

  /**
   * Return a new encryption object.
   */
  public static IEncrypt getEncryption ()
  {
    return new Encryption();
  }

  /**
   * Make process() encrypt with the given key.
   */
  public void setEncryptionKey (EncrKey key)
  {
    this.key = key;
    mode = Cipher.ENCRYPT_MODE;
  }

  /**
   * Make process() decrypt with the given key.
   */
  public void setDecryptionKey (EncrKey key)
  {
    this.key = key;
    mode = Cipher.DECRYPT_MODE;
  }

  /**
   * Encrypt or decrypt the given data.
   *
   * @throws IllegalArgumentException with the cause's message if the data cannot be processed.
   */
  public byte[] process (byte[] data)
  {
    byte[] k = key.getBytes();
    try {
      Cipher c = Cipher.getInstance(CIPHER);
      c.init(mode, new SecretKeySpec(k, 0, KEY_BYTES, "AES"),
             new IvParameterSpec(k, KEY_BYTES, IV_BYTES));
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      // Bad padding or a wrong-sized block when decrypting also ends up here, as
      // IllegalArgumentException.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
