package net.syralia.util.security;

/**
 * Encrypts or decrypts data, according to the key set last.
 */
public interface IEncrypt
{
  /**
   * Make process() encrypt with the given key.
   */
  public void setEncryptionKey (EncrKey key);

  /**
   * Make process() decrypt with the given key.
   */
  public void setDecryptionKey (EncrKey key);

  /**
   * Encrypt or decrypt the given data.
   *
   * @throws IllegalArgumentException with the cause's message if the data cannot be processed.
   */
  public byte[] process (byte[] data);
}
