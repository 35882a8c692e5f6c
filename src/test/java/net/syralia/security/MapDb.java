package net.syralia.security;

import java.util.HashMap;

/**
 * The caller's database for the tests: a map from device id to key bytes.
 */
class MapDb extends HashMap<String, byte[]> implements IDbSecurity
{
  public byte[] getDbKey (String id)
  {
    // Returns null for an unknown id. The stored array itself is returned, not a copy.
    return get(id);
  }

  public void writeDevice (String id, byte[] key)
  {
    // A later write for the same id replaces the earlier key.
    put(id, key);
  }
}
