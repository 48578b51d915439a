/*
 * Tests Util's hex and Base64 conversions, property loading and file backup on small, hand-checked
 * inputs.
 */
package com.ibm.cv.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
  @TempDir
  Path dir;

  @Test
  void hexConvertsBothWaysClipsLengthAndRejectsOddLengthAndNonHexDigits()
  {
    byte[] bytes = { -1, 1, 0, 127 };
    // -1 formats as FF, so bytes are written unsigned, two upper-case digits each.
    assertEquals( "FF01007F", Util.byteArrayToHexString( bytes ) );
    assertArrayEquals( bytes, Util.hexStringToByteArray( "FF01007F" ) );
    // Offset 1 with length 10 is clipped to the 3 bytes that remain.
    assertEquals( "01007F", Util.byteArrayToHexString( bytes, 1, 10 ) );
    // Null input gives an empty array, not null.
    assertEquals( 0, Util.hexStringToByteArray( null ).length );
    // Three digits cannot make whole bytes, and G is not a hex digit; both throw.
    assertThrows( IllegalArgumentException.class, () -> Util.hexStringToByteArray( "ABC" ) );
    assertThrows( IllegalArgumentException.class, () -> Util.hexStringToByteArray( "0G" ) );
  }

  @Test
  void base64OfMoreThanOneLineDecodesBackWhole() throws Exception
  {
    // 100 bytes encode to 136 Base64 characters, which is more than one 76-character line, so a
    // CRLF is expected at index 76. Decoding must skip it.
    byte[] bytes = new byte[100];
    for ( int i = 0; i < bytes.length; i++ )
    {
      bytes[i] = (byte)( i * 7 );
    }
    String encoded = Util.base64Encode( bytes );
    assertEquals( 76, encoded.indexOf( "\r\n" ) );
    assertArrayEquals( bytes, Util.base64Decode( encoded ) );
  }

  @Test
  void loadPropertiesTakesRelativeAndAbsoluteNamesAndKeepsValuesOnFailure() throws Exception
  {
    Path file = Files.writeString( dir.resolve( "a.properties" ), "key=value\n" );
    Path userDir = Paths.get( System.getProperty( "user.dir" ) );

    Properties relative = new Properties();
    // The relative name is resolved against user.dir.
    Util.loadProperties( relative, userDir.relativize( file ).toString() );
    assertEquals( "value", relative.getProperty( "key" ) );

    Properties absolute = new Properties();
    Util.loadProperties( absolute, file.toString() );
    assertEquals( "value", absolute.getProperty( "key" ) );

    // A missing file raises nothing and keeps the values already loaded.
    Util.loadProperties( absolute, dir.resolve( "missing.properties" ).toString() );
    assertEquals( "value", absolute.getProperty( "key" ) );
  }

  @Test
  void backUpFileCopiesToBak() throws Exception
  {
    Path file = Files.writeString( dir.resolve( "b.properties" ), "dbpassword=x\nother=y\n" );
    // The copy is expected at the same path with .bak added.
    Util.backUpFile( file.toString() );
    assertArrayEquals( Files.readAllBytes( file ), Files.readAllBytes( dir.resolve( "b.properties.bak" ) ) );
  }
}
