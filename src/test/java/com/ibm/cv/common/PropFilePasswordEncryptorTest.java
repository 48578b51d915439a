/*
 * Tests PropFilePasswordEncryptor end to end against a real JCEKS key store. Setup runs once: it
 * makes a 128-bit AES secret key under the alias cvinternalkey, writes a config file that holds
 * the smudged store password and two passwords, and points KMIPConfigProperties at that file.
 * encryptPropFile and getClearText run in this JVM. main runs in a child JVM through Processes,
 * which lets its exit code and printed messages be checked.
 */
package com.ibm.cv.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tklm.common.util.SmudgedBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key store and config file are made as README says. This JVM's ciphers are made once from
 * them, so the child JVMs share the key store.
 */
class PropFilePasswordEncryptorTest
{
  /**
   * Used as both the store and the key password. It is also written, smudged, as the encryption
   * password into every config file made here.
   */
  private static final String KEYSTORE_PASSWORD = "changeit";

  @TempDir
  static Path dir;

  private static Path config;

  @BeforeAll
  static void makeKeystoreAndConfig() throws Exception
  {
    // The key store must sit in a keystore directory beside the config file;
    // keystoreIsLookedUpBesideTheConfigFile checks that path.
    Path keystore = dir.resolve( "keystore" ).resolve( "pwdEncKeystore.jceks" );
    Files.createDirectories( keystore.getParent() );
    Processes.keytool( "-genseckey", "-storetype", "JCEKS", "-keystore", keystore.toString(), "-alias", "cvinternalkey",
        "-keyalg", "AES", "-keysize", "128", "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD );
    config = writeConfig( dir.resolve( "KMIPConfig.properties" ), "javax.net.ssl.keyStorePassword", "kspw",
        "javax.net.ssl.trustStorePassword", "" );
    // Set in this JVM for the in-process calls; child JVMs get the value through -D instead.
    System.setProperty( "KMIPConfigProperties", config.toString() );
  }

  private static String smudged( String clear )
  {
    // Builds the smudged form: UTF-8 bytes, XORed by SmudgedBytes, then upper-case hex between
    // cvsm-v1 tags.
    return "<cvsm-v1>" + Util.byteArrayToHexString( new SmudgedBytes( clear.getBytes( StandardCharsets.UTF_8 ) ).contents ) + "</cvsm-v1>";
  }

  /**
   * Writes cv.encryption.password and the given keys and values.
   */
  private static Path writeConfig( Path file, String... keysAndValues ) throws IOException
  {
    Properties properties = new Properties();
    // Set before the pairs, so a pair with the same key would replace it.
    properties.setProperty( PropFilePasswordEncryptor.PROP_ENCRYPTION_PASSWORD, smudged( KEYSTORE_PASSWORD ) );
    // Reads arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last key.
    for ( int i = 0; i < keysAndValues.length; i += 2 )
    {
      properties.setProperty( keysAndValues[i], keysAndValues[i + 1] );
    }
    try ( OutputStream out = Files.newOutputStream( file ) )
    {
      properties.store( out, null );
    }
    return file;
  }

  private static Properties read( Path file ) throws IOException
  {
    Properties properties = new Properties();
    try ( InputStream in = Files.newInputStream( file ) )
    {
      properties.load( in );
    }
    return properties;
  }

  @Test
  void encryptsClearAndSmudgedPasswordsOnceAndGivesThemBack() throws Exception
  {
    // A return of 0 means success. The empty trust store password is expected to stay empty, not
    // be encrypted.
    assertEquals( 0, PropFilePasswordEncryptor.encryptPropFile( config.toString() ) );
    Properties first = read( config );
    String keyStorePassword = first.getProperty( "javax.net.ssl.keyStorePassword" );
    assertTrue( keyStorePassword.startsWith( "<cv-v1>" ) );
    assertEquals( "", first.getProperty( "javax.net.ssl.trustStorePassword" ) );

    // Mixes a value that is already encrypted, a clear value, a smudged value and a key that is
    // not a password. The next run must encrypt only the password keys and leave the encrypted one
    // as it is.
    writeConfig( config, "javax.net.ssl.keyStorePassword", keyStorePassword, "javax.net.ssl.trustStorePassword", "trustpw",
        "dbpassword", "dbpw", "clipassword", smudged( "clipw" ), "other", "value" );
    assertEquals( 0, PropFilePasswordEncryptor.encryptPropFile( config.toString() ) );
    Properties second = read( config );
    assertEquals( keyStorePassword, second.getProperty( "javax.net.ssl.keyStorePassword" ) );
    assertEquals( "value", second.getProperty( "other" ) );
    // The encryption password itself stays smudged and is not encrypted.
    assertEquals( smudged( KEYSTORE_PASSWORD ), second.getProperty( PropFilePasswordEncryptor.PROP_ENCRYPTION_PASSWORD ) );
    String[][] clearTexts = { { "javax.net.ssl.keyStorePassword", "kspw" }, { "javax.net.ssl.trustStorePassword", "trustpw" },
        { "dbpassword", "dbpw" }, { "clipassword", "clipw" } };
    for ( String[] keyAndClear : clearTexts )
    {
      String value = second.getProperty( keyAndClear[0] );
      assertTrue( value.startsWith( "<cv-v1>" ) && value.endsWith( "</cv-v1>" ), value );
      // A round trip through getClearText. The smudged clipassword comes back as its clear text.
      assertEquals( keyAndClear[1], PropFilePasswordEncryptor.getClearText( value ) );
    }

    // A third run has nothing left to encrypt and must leave the file unchanged byte for byte.
    byte[] before = Files.readAllBytes( config );
    assertEquals( 0, PropFilePasswordEncryptor.encryptPropFile( config.toString() ) );
    assertArrayEquals( before, Files.readAllBytes( config ) );
  }

  @Test
  void getClearTextOfClearAndSmudgedValuesNeedsNoKeystore() throws Exception
  {
    assertEquals( "plain", PropFilePasswordEncryptor.getClearText( "plain" ) );
    assertEquals( "s3cr\u00e9t", PropFilePasswordEncryptor.getClearText( smudged( "s3cr\u00e9t" ) ) );
    // Lower-case hex inside the tags is accepted too.
    assertEquals( "clipw", PropFilePasswordEncryptor.getClearText( smudged( "clipw" ).toLowerCase() ) );
    assertNull( PropFilePasswordEncryptor.getClearText( null ) );
  }

  @Test
  void keystoreIsLookedUpBesideTheConfigFile()
  {
    assertEquals( dir.resolve( "keystore" ).resolve( "pwdEncKeystore.jceks" ).toString(), PropFilePasswordEncryptor.getKeystoreDir() );
  }

  @Test
  void mainPrintsUsageWithoutAFileName() throws Exception
  {
    // Both no arguments and a blank file name print the usage text and exit with 1.
    for ( String[] args : new String[][] { {}, { "  " } } )
    {
      Processes.Result result = Processes.encryptorMain( config.toString(), args );
      assertEquals( 1, result.exitCode() );
      assertTrue( result.output().contains( "USAGE:  java PropFilePasswordEncryptor file_name" ), result.output() );
    }
  }

  @Test
  void mainFailsOnAMissingFile() throws Exception
  {
    String missing = dir.resolve( "missing.properties" ).toString();
    Processes.Result result = Processes.encryptorMain( config.toString(), missing );
    assertEquals( 1, result.exitCode() );
    assertTrue( result.output().contains( "Could not Encrypt properties in file : " + missing ), result.output() );
  }

  @Test
  void mainFailsOnAMissingKeystore( @TempDir Path other ) throws Exception
  {
    // A fresh temp directory has no keystore directory, so the key store lookup fails.
    Path otherConfig = writeConfig( other.resolve( "KMIPConfig.properties" ), "dbpassword", "dbpw" );
    Processes.Result result = Processes.encryptorMain( otherConfig.toString(), otherConfig.toString() );
    assertEquals( 1, result.exitCode() );
    assertTrue( result.output().contains( "CTJCV6001E  KeyStore for encrypting password " + other.resolve( "keystore" ).resolve( "pwdEncKeystore.jceks" ) + " is missing." ),
        result.output() );
    // After the failure the password is still in clear text, so nothing was written.
    assertEquals( "dbpw", read( otherConfig ).getProperty( "dbpassword" ) );
  }

  @Test
  void mainEncryptsThroughTheFipsProviderWhenAsked() throws Exception
  {
    // Written into dir, so it finds the key store made above. Decrypting here, through the ciphers
    // of the main config, shows that the usefips path produces the same AES output.
    Path fipsConfig = writeConfig( dir.resolve( "fips.properties" ), "usefips", "true", "dbpassword", "fipspw" );
    Processes.Result result = Processes.encryptorMain( fipsConfig.toString(), fipsConfig.toString() );
    assertEquals( 0, result.exitCode(), result.output() );
    String value = read( fipsConfig ).getProperty( "dbpassword" );
    assertTrue( value.startsWith( "<cv-v1>" ), value );
    assertEquals( "fipspw", PropFilePasswordEncryptor.getClearText( value ) );
  }
}
