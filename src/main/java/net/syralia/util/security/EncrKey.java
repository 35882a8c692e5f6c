package net.syralia.util.security;

/**
 * Key material for an IEncrypt.
 */
public class EncrKey
{
  private final byte[] key;

  /**
   * Construct a key holding the given bytes.
   */
  public EncrKey (byte[] key)
  {
    // The array is kept, not copied, so later changes to it change the key.
    this.key = key;
  }

  /**
   * Return the key bytes.
   */
  public byte[] getBytes ()
  {
    return key;
  }
}
