package net.syralia.security;

/**
 * Exception for when a needed master key is missing and needs to be reloaded.
 */
public class MissingMasterKeyException extends Exception
{
  /**
   * Construct an instance of MissingMasterKeyException with the specified detail message.
   *
   * @param msg Detailed message.
   */
  MissingMasterKeyException (String msg)
  {
    // The constructor is package-private, so only this package can throw it.
    super(msg);
  }
}
