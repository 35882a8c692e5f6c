/*
 * Tests Random's static seeding, whose state carries from one test method to the next, so the
 * ordered methods run as unseeded, then seeded, then generating. genKseed is checked separately as
 * a pure function.
 */
package net.syralia.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Runs in a JVM of its own (see pom.xml), so that Random starts unseeded.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RandomTest
{
  @Test
  @Order(1)
  void nextBytesFailsBeforeSeeding ()
  {
    // Nothing has called seedSr yet in this JVM.
    assertThrows(IllegalStateException.class, () -> Random.nextBytes(new byte[8]));
  }

  @Test
  @Order(2)
  void seedSrStoresKseedAndNewAOnce () throws Exception
  {
    MapDb db = new MapDb();
    Random.seedSr(db);
    byte[] kseed = KeyMgmt.readKseedDB(db);
    byte[] a = KeyMgmt.readADB(db);
    // A is 256 bytes, with only the first 16 filled in.
    assertFalse(Arrays.equals(new byte[16], Arrays.copyOf(a, 16)));
    assertArrayEquals(new byte[240], Arrays.copyOfRange(a, 16, 256));

    assertNull(Random.seedSr(kseed, a));
    Random.seedSr(db);
    // The same array object comes back, so a second seedSr leaves the stored A record untouched.
    assertSame(a, KeyMgmt.readADB(db));
  }

  @Test
  @Order(3)
  void nextBytesFillsOnceSeeded ()
  {
    byte[] b = new byte[32];
    Random.nextBytes(b);
    assertFalse(Arrays.equals(new byte[32], b));
  }

  @Test
  void genKseedHashesEachBlockWithTheTimeAtItsOwnOffset ()
  {
    byte[] r = new byte[300];
    // The 300-byte input stays unchanged, and sixteen distinct blocks show that each block is
    // hashed with different input.
    byte[] k = Random.genKseed(r);
    assertEquals(256, k.length);
    assertArrayEquals(new byte[300], r);
    Set<String> blocks = new HashSet<>();
    for (int i = 0; i < 256; i += 16) {
      blocks.add(Arrays.toString(Arrays.copyOfRange(k, i, i + 16)));
    }
    assertEquals(16, blocks.size());
  }
}
