package net.syralia.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.sql.SQLException;

import net.syralia.util.security.EncrKey;
import net.syralia.util.security.Encryption;
import net.syralia.util.security.IEncrypt;
import net.syralia.util.security.KeyHelper;

/**
 * Key management system.
 */
public class KeyMgmt
{
  // Size of the master key in bytes.
  public final static int MAX_KEY_BYTES = 256;
  /**
   * readMasterKey reads exactly this many bytes, and decryptMasterKey rejects any other length. It
   * is 16 more than MAX_KEY_BYTES.
   */
  private final static int MAX_ENCR_KEY_BYTES = 272;
  private final static String RANDOM = "SHA1PRNG";
  private final static String RANDOM_PROV = "SUN";

  protected final static String DIGEST = "MD5";
  protected final static String DIGEST_PROV = "SUN";

  /**
   * These are the database ids for the master key, Kseed and A. They must stay distinct or one
   * value overwrites another.
   */
  private final static String DEVID = "0000C0AO-000000DE-00000050-C20A80O1";
  private final static String DEVIDK = "0000C0AO-000000DE-00000050-C20A80O2";
  private final static String DEVIDA = "0000C0AO-000000DE-00000050-C20A80O3";

  // For use encrypting or decrypting the master key; placeholder for the real key bytes.
  private final static byte[] key2 = new byte[256];

  /* ***********************************************************************
   * Storing Keys in the DB
   *************************************************************************/

  /**
   * Return true if the master key already exists.
   */
  public static boolean hasMasterKey (IDbSecurity db) throws SQLException
  {
    // A stored key of the wrong length also counts as absent here.
    try {
      readMasterKeyDB(db);
      return true;
    } catch (MissingMasterKeyException e) {
      return false;
    }
  }

  /**
   * Generate a new master key and store in the database.
   */
  public static void genMasterKey (IDbSecurity db) throws SQLException
  {
    writeMasterKeyDB(db, genRandomMasterKey());
  }

  /**
   * Write a given master key to the database.
   */
  public static void writeMasterKeyDB (IDbSecurity db, byte[] key) throws SQLException
  {
    // The length is not checked on write; anything other than MAX_KEY_BYTES bytes will later read
    // back as missing.
    db.writeDevice(DEVID, key);
  }

  /**
   * Write a given Kseed to the database.
   */
  public static void writeKseedDB (IDbSecurity db, byte[] key) throws SQLException
  {
    db.writeDevice(DEVIDK, key);
  }

  /**
   * Write a given A seed to the database.
   */
  public static void writeADB (IDbSecurity db, byte[] seedA) throws SQLException
  {
    db.writeDevice(DEVIDA, seedA);
  }

  /**
   * Encrypt a master key and write to given stream.
   */
  public static void writeMasterKey (IDbSecurity db, OutputStream os) throws SQLException,IOException,MissingMasterKeyException
  {
    // Read the master key from the database.
    byte[] mkey = readMasterKeyDB(db);

    // Create an encryption object and use it to encrypt the master key.
    IEncrypt encr = Encryption.getEncryption();
    // writeMasterKey and decryptMasterKey both use key2, so this output is what readMasterKey
    // accepts.
    encr.setEncryptionKey(new EncrKey(key2));
    os.write(encr.process(mkey));
    os.flush();
  }

  /**
   * Read an encrypted master key from stream, decrypt and then store in the database.
   */
  public static void readMasterKey (IDbSecurity db, InputStream is) throws SQLException,IOException
  {
    // Read the encrypted master key in.
    byte[] data = new byte[MAX_ENCR_KEY_BYTES];
    // A short stream leaves the tail zero-filled. The array stays full length, so the error
    // surfaces during decryption.
    is.readNBytes(data, 0, data.length);

    // Decrypt it.
    byte[] mkey = decryptMasterKey(data);

    // Write it to the database for later use.
    writeMasterKeyDB(db, mkey);
  }

  /**
   * Decrypt given master key data.
   */
  public static byte[] decryptMasterKey (byte[] data) throws IllegalArgumentException
  {
    // Check that we have the correct number of bytes.
    if (data.length != MAX_ENCR_KEY_BYTES) {
      throw new IllegalArgumentException("Incorrect number of bytes in encrypted master key.");
    }

    // Decrypt it.
    IEncrypt encr = Encryption.getEncryption();
    encr.setDecryptionKey(new EncrKey(key2));
    try {
      return encr.process(data);
    } catch (IllegalArgumentException e) {
      // Rewraps the exception to add context; only the original message is kept, not the exception
      // itself.
      String msg = "Couldn't decrypt encrypted master key: " + e.getMessage();
      throw new IllegalArgumentException(msg);
    }
  }

  /**
   * Generate a DB-specific access key using the given key to make it unique.
   */
  public static byte[] genIdKey (IDbSecurity db, byte[] key) throws MissingMasterKeyException
  {
    // Read in the master key, if it's there.
    byte[] mkey = readMasterKeyDB(db);

    // Let KeyHelper take care of cooking up a stratified key.
    if (mkey == null) {
      throw new RuntimeException("Master key not found in the DB");
    }
    return KeyHelper.getStratifiedKey(mkey, key);
  }

  /**
   * Read the master key from the database.
   */
  private static byte[] readMasterKeyDB (IDbSecurity db) throws MissingMasterKeyException
  {
    byte[] key = db.getDbKey(DEVID);
    // Exactly MAX_KEY_BYTES is required; shorter or longer values are treated like an absent key.
    if (key != null && key.length == MAX_KEY_BYTES) {
      return key;
    } else {
      throw new MissingMasterKeyException("Master key is missing or illegal");
    }
  }

  /**
   * Read Kseed from the DB.
   */
  public static byte[] readKseedDB (IDbSecurity db) throws MissingMasterKeyException
  {
    // Kseed and A are stored at full length, though Random uses only their first 32 and 16 bytes.
    byte[] key = db.getDbKey(DEVIDK);
    if (key != null && key.length == MAX_KEY_BYTES) {
      return key;
    } else {
      throw new MissingMasterKeyException("Kseed is missing or illegal");
    }
  }

  /**
   * Read A from the database.
   */
  public static byte[] readADB (IDbSecurity db) throws MissingMasterKeyException
  {
    byte[] key = db.getDbKey(DEVIDA);
    if (key != null && key.length == MAX_KEY_BYTES) {
      return key;
    } else {
      throw new MissingMasterKeyException("A is missing or illegal");
    }
  }

  /* ***********************************************************************
   * Random Number Generator Internals
   *************************************************************************/
  // Generate a new random master key.
  private static byte[] genRandomMasterKey ()
  {
    try {
      /* Generate a key using the secure random number generator. */
      SecureRandom sr = SecureRandom.getInstance(RANDOM, RANDOM_PROV);
      // This is the length readMasterKeyDB requires, so a generated key always reads back.
      byte[] ret = new byte[MAX_KEY_BYTES];
      sr.nextBytes(ret);
      return ret;
    } catch (NoSuchAlgorithmException e) {
      // A missing algorithm or provider becomes unchecked, so callers need not declare it.
      throw new RuntimeException(e.toString());
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.toString());
    }
  }

}
