package net.syralia.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (see pom.xml), so that Random starts unseeded.
class RandomKseedFileTest
{
  @Test
  void kseedComesFromTheInstallFileWhichIsDeleted () throws Exception
  {
    // The path is relative to the working directory the tests run in.
    File f = new File("KseedInst");
    // 256 bytes, the only kseed size the reads accept.
    Files.write(f.toPath(), new byte[256]);
    try {
      MapDb db = new MapDb();
      Random.seedSr(db);
      assertFalse(f.exists());
      assertEquals(256, KeyMgmt.readKseedDB(db).length);
    } finally {
      // Runs even on failure, so no install file is left for later runs.
      f.delete();
    }
  }
}
