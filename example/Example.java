import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HexFormat;

import net.syralia.security.IDbSecurity;
import net.syralia.security.KeyMgmt;
import net.syralia.security.Random;

/**
 * Example caller: seeds Random, makes and exports a master key, imports it into a second
 * database and prints the access key that each database derives for ID.
 */
public class Example
{
  // The caller's database: a map from device id to key bytes.
  static class MapDb extends HashMap<String, byte[]> implements IDbSecurity
  {
    public byte[] getDbKey (String id)
    {
      return get(id);
    }

    public void writeDevice (String id, byte[] key)
    {
      put(id, key);
    }
  }

  public static void main (String[] args) throws Exception
  {
    if (args.length != 2) {
      System.err.println("usage: java -cp target/classes example/Example.java KEYFILE ID");
      System.exit(1);
    }
    HexFormat hex = HexFormat.of();
    MapDb db = new MapDb();
    // Random has to be seeded before nextBytes. Unseeded, nextBytes throws IllegalStateException.
    Random.seedSr(db);
    byte[] b = new byte[8];
    Random.nextBytes(b);
    System.out.println("random bytes:        " + hex.formatHex(b));

    // genMasterKey replaces the key on every call, so it only runs when db has none. Otherwise
    // access keys derived earlier would change.
    if (!KeyMgmt.hasMasterKey(db)) {
      KeyMgmt.genMasterKey(db);
    }
    try (FileOutputStream os = new FileOutputStream(args[0])) {
      KeyMgmt.writeMasterKey(db, os);
    }
    MapDb db2 = new MapDb();
    try (FileInputStream is = new FileInputStream(args[0])) {
      KeyMgmt.readMasterKey(db2, is);
    }
    // getBytes uses the platform default charset, so a non-ASCII ID can give different access keys
    // on different platforms.
    byte[] id = args[1].getBytes();
    // The two lines match only if the import restored the exported key exactly.
    System.out.println("access key (db):     " + hex.formatHex(KeyMgmt.genIdKey(db, id)));
    System.out.println("access key (import): " + hex.formatHex(KeyMgmt.genIdKey(db2, id)));
  }
}
