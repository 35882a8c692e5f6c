/*
 * Tests KeyMgmt's master-key records, export and import, and id-key derivation against an
 * in-memory MapDb. The test methods share no state: each starts from an empty database, generates
 * or writes records, and checks what KeyMgmt reads back or derives. Export and import are checked
 * together: bytes written by writeMasterKey must rebuild a database that derives the same id keys.
 */
package net.syralia.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyMgmtTest
{
  /**
   * JUnit's default per-method lifecycle builds a new instance for each test, so every test starts
   * with an empty MapDb.
   */
  private final MapDb db = new MapDb();

  /**
   * Returns exactly the bytes writeMasterKey wrote; the test at exportWrites272Bytes shows this
   * throws MissingMasterKeyException while db holds no master key.
   */
  private byte[] export () throws Exception
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    KeyMgmt.writeMasterKey(db, os);
    return os.toByteArray();
  }

  @Test
  void hasMasterKeyOnlyForA256ByteKey () throws Exception
  {
    assertFalse(KeyMgmt.hasMasterKey(db));
    // Only the record's length is under test here, not its contents: 255 bytes does not count as a
    // master key, 256 does.
    KeyMgmt.writeMasterKeyDB(db, new byte[255]);
    assertFalse(KeyMgmt.hasMasterKey(db));
    KeyMgmt.writeMasterKeyDB(db, new byte[256]);
    assertTrue(KeyMgmt.hasMasterKey(db));
  }

  @Test
  void genMasterKeyStoresANewKeyEachCall () throws Exception
  {
    KeyMgmt.genMasterKey(db);
    // The map has one entry after genMasterKey, so the first value is the stored key.
    byte[] first = db.values().iterator().next();
    assertEquals(256, first.length);
    KeyMgmt.genMasterKey(db);
    assertEquals(1, db.size());
    assertFalse(Arrays.equals(first, db.values().iterator().next()));
  }

  @Test
  void keyMaterialIsStoredUnderItsOwnIds () throws Exception
  {
    byte[] kseed = new byte[256];
    byte[] a = new byte[256];
    // Different first bytes let the assertions tell the two records apart, so a write that
    // overwrote the other record would fail.
    kseed[0] = 1;
    a[0] = 2;
    KeyMgmt.writeKseedDB(db, kseed);
    KeyMgmt.writeADB(db, a);
    assertArrayEquals(kseed, KeyMgmt.readKseedDB(db));
    assertArrayEquals(a, KeyMgmt.readADB(db));
    // Writing kseed and A does not make a master key appear, so both live under ids other than the
    // master key's.
    assertFalse(KeyMgmt.hasMasterKey(db));
  }

  @Test
  void missingOrWronglySizedRecordsThrow () throws Exception
  {
    assertThrows(MissingMasterKeyException.class, () -> KeyMgmt.readKseedDB(db));
    assertThrows(MissingMasterKeyException.class, () -> KeyMgmt.readADB(db));
    // Neither 32 nor 257 is 256, so a record of the wrong size must be rejected like a missing
    // one.
    KeyMgmt.writeKseedDB(db, new byte[32]);
    KeyMgmt.writeADB(db, new byte[257]);
    assertThrows(MissingMasterKeyException.class, () -> KeyMgmt.readKseedDB(db));
    assertThrows(MissingMasterKeyException.class, () -> KeyMgmt.readADB(db));
  }

  @Test
  void exportWrites272Bytes () throws Exception
  {
    assertThrows(MissingMasterKeyException.class, this::export);
    KeyMgmt.genMasterKey(db);
    // 272 bytes is seventeen 16-byte blocks, one block more than the 256-byte key.
    assertEquals(272, export().length);
  }

  @Test
  void importRestoresTheExportedKey () throws Exception
  {
    KeyMgmt.genMasterKey(db);
    // Derived before export, so the import must rebuild a master key that gives the same result
    // for the same input.
    byte[] idKey = KeyMgmt.genIdKey(db, new byte[] {7});
    MapDb other = new MapDb();
    byte[] data = export();
    KeyMgmt.readMasterKey(other, new ByteArrayInputStream(data));
    assertArrayEquals(idKey, KeyMgmt.genIdKey(other, new byte[] {7}));
    // A stream that hands the key over in two reads.
    MapDb third = new MapDb();
    // 100 + 172 = 272, so the pieces cover the whole export; a single read stops at the first
    // stream's end, and readMasterKey must keep reading to get all bytes.
    KeyMgmt.readMasterKey(third, new SequenceInputStream(new ByteArrayInputStream(data, 0, 100),
        new ByteArrayInputStream(data, 100, 172)));
    assertArrayEquals(idKey, KeyMgmt.genIdKey(third, new byte[] {7}));
  }

  @Test
  void importRejectsWrongLengthAndUndecryptableBytes () throws Exception
  {
    KeyMgmt.genMasterKey(db);
    byte[] data = export();
    // One byte short of 272; the message prefix separates a length error from a decryption
    // failure.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> KeyMgmt.decryptMasterKey(Arrays.copyOf(data, 271)));
    assertTrue(e.getMessage().startsWith("Incorrect number of bytes"));
    // Changing the last byte of the padding block's predecessor breaks the padding.
    data[255] ^= (byte)0xFF;
    e = assertThrows(IllegalArgumentException.class, () -> KeyMgmt.decryptMasterKey(data));
    assertTrue(e.getMessage().startsWith("Couldn't decrypt encrypted master key: "));
  }

  @Test
  void genIdKeyDependsOnMasterKeyAndKey () throws Exception
  {
    // No master key has been generated yet, so derivation has nothing to key on.
    assertThrows(MissingMasterKeyException.class, () -> KeyMgmt.genIdKey(db, new byte[] {1}));
    KeyMgmt.genMasterKey(db);
    byte[] k1 = KeyMgmt.genIdKey(db, new byte[] {1});
    // Same master key and input give the same bytes; a different input or a new master key must
    // change them.
    assertArrayEquals(k1, KeyMgmt.genIdKey(db, new byte[] {1}));
    assertFalse(Arrays.equals(k1, KeyMgmt.genIdKey(db, new byte[] {2})));
    KeyMgmt.genMasterKey(db);
    assertFalse(Arrays.equals(k1, KeyMgmt.genIdKey(db, new byte[] {1})));
  }
}
