package com.ibm.tklm.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Smudging is a fixed, keyless and reversible scrambling: each byte is XORed with one constant, so
 * that the hex of a <cvsm-v1>hex</cvsm-v1> value no longer reads as the password. It hides a value
 * from a glance; it does not protect it.
 */
public class SmudgedBytes
{
  private static final int SMUDGE = 0x5A;

  /** The smudged bytes. */
  public final byte[] contents;

  public SmudgedBytes( byte[] clear )
  {
    contents = smudge( clear );
  }

  /**
   * Undoes the smudging and returns the clear text as UTF-8.
   */
  public static String getClearTextPWstring( byte[] smudged )
  {
    return new String( smudge( smudged ), StandardCharsets.UTF_8 );
  }

  // XOR is its own inverse, so one method smudges and unsmudges.
  private static byte[] smudge( byte[] bytes )
  {
    byte[] result = new byte[bytes.length];
    for ( int i = 0; i < bytes.length; i++ )
    {
      result[i] = (byte)( bytes[i] ^ SMUDGE );
    }
    return result;
  }
}
