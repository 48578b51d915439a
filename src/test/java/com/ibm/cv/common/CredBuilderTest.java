/*
 * Checks how CredBuilder turns a peer certificate into a thumbprint credential, a digest of the
 * certificate's encoded public key. The test expects Base64 when the thumbprint is read from a TLS
 * socket and upper-case hex when it is taken from a Certificate. One EC key pair is made with
 * keytool before the tests run, and every test shares it. The socket test runs a real loopback
 * handshake with the server end on another thread, so both ends of one session can be asked for
 * their peer's credentials.
 */
package com.ibm.cv.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredBuilderTest
{
  /**
   * Must match the -storepass given to keytool, because both KeyStore.load and
   * KeyManagerFactory.init open the store with it.
   */
  private static final char[] PASSWORD = "changeit".toCharArray();

  @TempDir
  static Path dir;

  private static KeyStore peerStore;

  private static Certificate peerCert;

  @BeforeAll
  static void makePeerCertificate() throws Exception
  {
    Path file = dir.resolve( "peer.p12" );
    // Processes.keytool asserts a zero exit code, so a keytool failure stops every test here.
    Processes.keytool( "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit" );
    peerStore = KeyStore.getInstance( "PKCS12" );
    try ( InputStream in = new FileInputStream( file.toFile() ) )
    {
      peerStore.load( in, PASSWORD );
    }
    peerCert = peerStore.getCertificate( "peer" );
  }

  /**
   * Computes the expected thumbprint independently: the digest covers only the public key's
   * encoded bytes, not the whole certificate.
   */
  private static byte[] digestOfKey( String alg ) throws Exception
  {
    return MessageDigest.getInstance( alg ).digest( peerCert.getPublicKey().getEncoded() );
  }

  @Test
  void thumbprintsOfTlsPeersAreBase64() throws Exception
  {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    // Only the server gets a key manager and the client presents none, so only the client end has
    // a peer certificate.
    kmf.init( peerStore, PASSWORD );
    SSLContext serverContext = SSLContext.getInstance( "TLS" );
    serverContext.init( kmf.getKeyManagers(), null, null );
    SSLContext clientContext = SSLContext.getInstance( "TLS" );
    // The peer certificate is self-signed, so a default trust manager would fail the handshake.
    clientContext.init( null, new TrustManager[] { new TrustAll() }, null );

    // The server thread gets its own MessageDigest because an instance is not safe to share
    // between threads.
    MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
    String expected = Base64.getEncoder().encodeToString( digestOfKey( "SHA-256" ) );
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the system pick a free port, which is read back through getLocalPort.
    try ( SSLServerSocket server = (SSLServerSocket)serverContext.getServerSocketFactory().createServerSocket( 0, 1, loopback ) )
    {
      // The server's peer, the client, sends no certificate.
      CompletableFuture<String> serverSide = CompletableFuture.supplyAsync( () -> {
        try ( SSLSocket socket = (SSLSocket)server.accept() )
        {
          socket.startHandshake();
          String creds = CredBuilder.getCredsAsThumbString( socket, MessageDigest.getInstance( "SHA-256" ) );
          // Blocks until the client closes its end, which keeps the server end open while the
          // client runs its assertions.
          socket.getInputStream().read();
          return creds;
        }
        catch ( Exception e )
        {
          // A Supplier cannot throw checked exceptions, and get() rethrows this wrapped, which
          // fails the test.
          throw new IllegalStateException( e );
        }
      } );
      try ( SSLSocket client = (SSLSocket)clientContext.getSocketFactory().createSocket( loopback, server.getLocalPort() ) )
      {
        client.startHandshake();
        assertEquals( "THUMB=" + expected, CredBuilder.getCredsAsThumbString( client, sha256 ) );
        // With a null prefix only the Base64 text is returned; a non-null prefix is put in front
        // of it.
        assertEquals( expected, CredBuilder.getCredsAsString( client, sha256, null ) );
        assertEquals( "ID:" + expected, CredBuilder.getCredsAsString( client, sha256, "ID:" ) );
      }
      // The client sent no certificate, so the server's credential is expected to be an empty
      // string rather than null or an exception.
      assertEquals( "", serverSide.get() );
    }
  }

  @Test
  void thumbprintsOfCertificatesAreUpperCaseHex() throws Exception
  {
    MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
    assertEquals( "ID:" + HexFormat.of().withUpperCase().formatHex( digestOfKey( "SHA-256" ) ),
        CredBuilder.getCredsAsString( peerCert, sha256, "ID:" ) );
    // With no digester given, the expected thumbprint is the SHA-512 digest.
    assertEquals( "THUMB=" + HexFormat.of().withUpperCase().formatHex( digestOfKey( "SHA-512" ) ),
        CredBuilder.getCredsAsThumbString( peerCert ) );
  }

  @Test
  void digesterDefaultsToSha5AndIsNullForUnknownAlgorithms()
  {
    // The IBMJCE provider class serves the name SHA5 as the SUN provider's SHA-512.
    assertEquals( "SHA5", CredBuilder.getCredDigester( null ).getAlgorithm() );
    // An unknown algorithm gives null instead of an exception.
    assertNull( CredBuilder.getCredDigester( "NO-SUCH-DIGEST" ) );
  }

  /**
   * Accepts any chain, so the client can connect to the self-signed peer.
   */
  private static final class TrustAll implements X509TrustManager
  {
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }
}
