/*
 * Starts child processes from this JVM's JDK and returns their exit code together with their
 * combined output.
 */
package com.ibm.cv.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the JDK's keytool, and PropFilePasswordEncryptor.main in a child JVM since main exits.
 */
final class Processes
{
  /**
   * Taken from java.home, so child processes use the same JDK as the tests.
   */
  private static final String JDK_BIN = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator;

  record Result( int exitCode, String output )
  {
  }

  static Result run( List<String> command ) throws Exception
  {
    // Stderr is merged into stdout, so one read drains both. Reading to the end before waitFor
    // stops the child from blocking on a full pipe.
    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
    String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    return new Result( process.waitFor(), output );
  }

  static void keytool( String... args ) throws Exception
  {
    List<String> command = new ArrayList<>( List.of( JDK_BIN + "keytool" ) );
    command.addAll( Arrays.asList( args ) );
    Result result = run( command );
    // The tool's output becomes the failure message.
    assertEquals( 0, result.exitCode(), result.output() );
  }

  /**
   * Runs main with the stand-in providers of this JVM and KMIPConfigProperties set to configFile.
   */
  static Result encryptorMain( String configFile, String... args ) throws Exception
  {
    // The child gets this JVM's security properties and class path, so it loads the same providers
    // and classes. KMIPConfigProperties is the property that CredVaultUtil.getConfigLocation
    // reads.
    List<String> command = new ArrayList<>( List.of( JDK_BIN + "java",
        "-Djava.security.properties=" + System.getProperty( "java.security.properties" ),
        "-DKMIPConfigProperties=" + configFile,
        "-cp", System.getProperty( "java.class.path" ),
        PropFilePasswordEncryptor.class.getName() ) );
    command.addAll( Arrays.asList( args ) );
    return run( command );
  }

  private Processes()
  {
  }
}
