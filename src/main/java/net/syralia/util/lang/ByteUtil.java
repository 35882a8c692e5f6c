package net.syralia.util.lang;

import java.util.HexFormat;

/**
 * Utilities for byte arrays.
 */
public class ByteUtil
{
  /**
   * Parse a string of hex digits, two a byte, into bytes.
   *
   * @throws IllegalArgumentException if the string has an odd length or a non-hex character.
   */
  public static byte[] parseHexBytes (String hex)
  {
    // Upper and lower case digits are both accepted, with no delimiters or prefix.
    return HexFormat.of().parseHex(hex);
  }
}
