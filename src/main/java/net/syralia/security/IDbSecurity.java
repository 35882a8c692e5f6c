/*
 * Stores and fetches key bytes by string id for key management.
 */
package net.syralia.security;

import java.sql.SQLException;

public interface IDbSecurity
{
  /**
   * KeyMgmt treats a null or non-256-byte result as a missing key.
   */
  public byte[] getDbKey (String id);
  public void writeDevice (String id, byte[] key) throws SQLException;
}
