package net.syralia.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.ThrowableUtil;
import net.syralia.util.log.Log;
import net.syralia.util.security.KeyHelper;
import net.syralia.util.security.PRNG;

/**
 * Wrapper for the Random Number Generator that obscures initialization details.
 * <p>This process works as follows:
 * <ul>
 * <li>Kseed is read from the DB.  If it is missing, it is generated from the 256 bytes of the
 * file "KseedInst", which is then deleted, or from a secure random number generator.</li>
 * <li>A is read from the DB; if it is missing, the built-in value is used.</li>
 * <li>
 * The seedSr() function mixes Kseed with a "true" random sequence and uses the result
 * together with A to seed the PRNG, whose output seeds the standard secure random generator.
 * </li>
 * <li>The return value of seedSr() is stored as A for further use.</li>
 * </ul>
 */
public class Random
{
  private static final String INST_FILE = "KseedInst";
  /**
   *  This is the built-in A value, used when A is not in the database.
   *  Placeholder for the real seed bytes.
   */
  private static final byte[] Abuiltin = new byte[256];
  /**
   * Null until seedSr succeeds. Once set, later seeding calls do nothing and nextBytes works.
   */
  private static SecureRandom sr = null;
  private static SecureRandom sr0;
  static {
    try {
      // Self-seeded; it supplies the mixing bytes and the fallback Kseed, never nextBytes output.
      // A failure here fails class loading.
      sr0 = SecureRandom.getInstance("SHA1PRNG");
    } catch (Exception e) {
      Log.log(null, "Unable to get self-seeded Random Number generator: " + e.toString(),
              8, 2112);
      throw new RuntimeException(e.getMessage());
    }
  }
  private static IDbSecurity db = null;

  /**
   * Get pseudo-random bytes from the secure random number generator.
   */
  public static synchronized void nextBytes (byte[] b)
  {
    // Calling before any seedSr fails instead of returning unseeded bytes.
    if (sr == null) {
      throw new IllegalStateException("Random has not been initialized");
    }
    sr.nextBytes(b);
  }

  /**
   * Method that seeds the secure random number generator and returns pseudo-random bytes which
   * are then used to seed the PRNG.
   * @param Kseed the key seed that should be obtained from the DB.
   * @param A the last output seed from the secure random generator.
   * @return the new A value, or null if the generator has already been seeded.
   * @throws RuntimeException if any serious problem was encountered.
   */
  public static synchronized byte[] seedSr (byte[] Kseed, byte[] A) {
    // Seeds only once. A repeat call returns null, and the IDbSecurity overload returns early
    // instead of storing it.
    if (sr != null) {
      return null;
    }
    try {
      // First, ensure suitably diverse randomness by mixing Kseed with 32
      // "true" random numbers.
      byte[] Krand = new byte[32];
      sr0.nextBytes(Krand);
      byte[] KrandSeed = new byte[32];
      for (int i = 0; i < 32; i++) {
        // Kseed needs at least 32 bytes; a shorter array throws here and becomes the
        // RuntimeException below.
        KrandSeed[i] = (byte)(Kseed[i] ^ Krand[i]);
      }

      // If A is not yet initialized, get it from the built-in value.
      if (A == null) {
        A = new byte[16];
        // Only the first 16 bytes of Abuiltin serve as A.
        System.arraycopy(Abuiltin, 0, A, 0, 16);
      }

      // Seed the PRNG (seedp) and get a batch of numbers.
      PRNG p = new PRNG(KrandSeed, A);
      byte[] seedp = p.getRandom();

      // Seed the secure random with seedp.
      sr = SecureRandom.getInstance("SHA1PRNG");
      sr.setSeed(seedp);

      // Get another batch of bytes for a new value of A.
      return p.getSeed();

    } catch (Exception e) {
      Log.log(null, "Unable to seed Random Number generator: " + e.toString(),
              8, 2112);
      throw new RuntimeException("Unable to seed Random Number Generator: " +
                                 ThrowableUtil.getStackTrace(e));
    }
  }

  /**
   * Method that seeds the secure random number generator according to the scheme described in
   * the top of this class's documentation.
   */
  public static synchronized void seedSr (IDbSecurity db) {
    if (sr != null) {
      return;
    }

    // Must be set before getKseed, getSeedA and putSeedA, which all read this field.
    Random.db = db;
    byte[] Kseed = getKseed();
    byte[] A = getSeedA();
    byte[] seedA = seedSr(Kseed, A);

    // Save the value of A.
    putSeedA(seedA);
  }

  /**
   * Method that generates a new Kseed from the given 'true' random data.
   * @param r 256-length byte array of 'true' random data.
   */
  public static byte[] genKseed (byte[] r) {
    // Create the data array of exactly 256 bytes by copying in r into it.
    byte[] data = new byte[KSEED_BYTES];
    // A shorter r leaves the tail zero; bytes past 256 are ignored.
    System.arraycopy(r, 0, data, 0, (r.length < KSEED_BYTES) ? r.length : KSEED_BYTES);

    // Use the hex string of the current time to build the digest seed.
    // First, get the hex values.
    String time = Long.toHexString((new Date()).getTime());

    // If we have an odd number of digits, prepend a zero to make it even.
    if ((time.length() % 2) == 1) {
      time = "0" + time;
    }

    // Convert the hex string to bytes.
    byte[] timeb = ByteUtil.parseHexBytes(time);

    // Create the digest.
    MessageDigest d = null;
    try {
      d = MessageDigest.getInstance(KeyMgmt.DIGEST, KeyMgmt.DIGEST_PROV);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.toString());
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.toString());
    }

    // MD5 gives 16, so with 6 time bytes digseed is filled at offsets 0, 6 and 12, and the last
    // copy takes 4 bytes.
    int dlen = d.getDigestLength();
    if (dlen == 0) {
      throw new RuntimeException("Message Digest does not support getDigestLength()");
    }

    byte[] digseed = new byte[dlen];

    // Put timeb into it the right number of times.
    for (int i = 0; i < dlen; i += timeb.length) {
      System.arraycopy(timeb, 0, digseed, i, (i + timeb.length < digseed.length)
                               ? timeb.length
                               : digseed.length - i);
    }

    // Set up the return array.
    byte[] kb = new byte[KSEED_BYTES];

    // Hash data with each digest-length increment of kb.
    for (int i = 0; i < KSEED_BYTES; i += dlen) {
      // 256 / 16 gives 16 rounds. Each round hashes data after a swap at offset i and fills the
      // next 16 bytes of kb.
      KeyHelper.swap(data, digseed, i);
      byte[] h = d.digest(data);
      System.arraycopy(h, 0, kb, i, (i + dlen <= KSEED_BYTES) ? dlen : 255);
      KeyHelper.swap(data, digseed, i);
    }

    // Return the hashed data as the future Kseed answer.
    return kb;
  }

  // Number of bytes read from the seed file or generated as raw seed data.
  private static final int KSEED_BYTES = 256;

  /**
   * Method to get the best Kseed known from the database, or if it doesn't exist, read from
   * the Kseed file, or as a last resort, cook it up from the secure random number generator.
   */
  private static byte[] getKseed ()
  {
    byte[] Kseed;
    try {
      Kseed = KeyMgmt.readKseedDB(db);
    } catch (MissingMasterKeyException e) {
      FileInputStream fis = null;
      File f = null;
      String seedSource = null;
      try {
        try {
          // Try to read the seed file.
          f = new File(INST_FILE);
          // If the file is not both readable and writable, this throw switches to the SecureRandom
          // fallback.
          if (!(f.canRead() && f.canWrite())) {
            throw new RuntimeException();
          }

          fis = new FileInputStream(f);
          byte[] data = new byte[KSEED_BYTES];
          // One read may return fewer than 256 bytes; the rest of data stays zero.
          fis.read(data);
          Kseed = genKseed(data);
          fis.close();
          seedSource = "file";

        } catch (Exception e2) {
          // Fall back to the self-seeded secure random.
          Kseed = new byte[KSEED_BYTES];
          sr0.nextBytes(Kseed);
          seedSource = "SecureRandom";
        }
        // Stores genKseed of this run's Kseed, which is 256 bytes, so readKseedDB accepts it next
        // run. This run keeps using Kseed itself.
        KeyMgmt.writeKseedDB(db, genKseed(Kseed));
        Log.log(null, "Stored new Kseed in the DB from " + seedSource, 2,
                64);

        // Delete the file.
        try {
          // Runs on both paths, so the seed file is removed even after the random fallback. A
          // failure is only logged.
          f.delete();

        } catch (Exception e2) {
          Log.log(null, "Seed file "+INST_FILE+" could not be deleted; " + e2.toString(),
                  4, 64);
        }

      } catch (SQLException e2) {
        Log.log(null, "Unable to store Kseed in the DB: " + e2.toString(), 8,
                2112);
        throw new RuntimeException("Unable to store Kseed in the DB");
      }
    }

    // The minimum number of bytes to be used as a key seed.
    final int SEED_BYTES = 32;

    // seedSr XORs exactly 32 bytes, so only that prefix is kept.
    if (Kseed.length < SEED_BYTES) {
      Log.log(null, "Kseed is too short in the DB", 8, 2112);
      throw new RuntimeException("Kseed is too short in the DB");
    }

    byte[] Kreal = new byte[SEED_BYTES];
    System.arraycopy(Kseed, 0, Kreal, 0, SEED_BYTES);
    return Kreal;
  }

  // Get A_0, the first A value to be used by the secure random, or null if it isn't in the DB.
  private static byte[] getSeedA ()
  {
    byte[] A;
    try {
      A = KeyMgmt.readADB(db);
    } catch (MissingMasterKeyException e) {
      return null;
    }

    // Ensure that it's the correct length.
    final int SEED_BYTES = 16;
    // A stored A must give at least 16 bytes; only that prefix is used.
    if (A.length < SEED_BYTES) {
      Log.log(null, "A is too short in the DB", 8, 2112);
      throw new RuntimeException("A is too short in the DB");
    }

    byte[] Areal = new byte[SEED_BYTES];
    System.arraycopy(A, 0, Areal, 0, SEED_BYTES);
    return Areal;
  }

  private static void putSeedA (byte[] A)
  {
    try {
      // The stored A is 256 bytes: 16 new bytes, then Abuiltin from byte 16, so readADB's length
      // check passes. A must hold at least 16 bytes.
      byte[] merge = new byte[Abuiltin.length];
      System.arraycopy(A, 0, merge, 0, 16);
      System.arraycopy(Abuiltin, 0, merge, 16, Abuiltin.length - 16);
      KeyMgmt.writeADB(db, merge);

    } catch (SQLException e) {
      Log.log(null, "Unable to write A to the DB: " + e.toString(), 8,
              2112);
      throw new RuntimeException("Unable to write A to the DB");
    }
  }
}
