package com.ibm.cv.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This class had one purpose - to centralize the logic to build a Credentials
 * string based on an SSL Socket connection.
 */
public class CredBuilder
{
  public static final String CredBuilder_java_copyright = "Licensed Materials - Property of Examplesoft\n" + "(C) Copyright Examplesoft " + "2009"
      + ". All Rights Reserved.\n" + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
      + "restricted by GSA ADP Schedule Contract with Examplesoft.\n";

  public static final String CredBuilder_java_sourceCodeID = "3 26 " + "1.3 CVBASE/ws/code/CVCommon/src/com/ibm/cv/common/"
      + "CredBuilder.java, cv.common, cvx.cv, 201208210938 10/13/10 08:27:49";

  public static final String EMPTY_S = "";

  /**
   * The default digesting algorithm - used when none configured (note: this must be a valid digesting
   * algorithm per MessageDigest.getInstance(..) call ).
   */
  public static final String DEFAULT_ALG = "SHA5";

  /**
   * This is the default prefix to include as part of the Credentials string if user wants this
   * functionality.
   */
  public static final String DEFAULT_PREFIX = "THUMB=";

  /**
   * Builds the cred string from the peer certificate of the TLS connection, prefixed with
   * DEFAULT_PREFIX.
   * 
   * @param sSocket
   *          the TLS connection
   * @param md
   *          the message digester used to build the thumbprint
   * @return the resulting Credentials string
   */
  public static String getCredsAsThumbString( SSLSocket sSocket, MessageDigest md )
  {
    return getCredsAsString( sSocket, md, DEFAULT_PREFIX );
  }

  /**
   * Lets the outside user provided a pre-set digest.
   * 
   * @param sSocket
   * @param md
   * @param prefix
   * @return
   */
  public static String getCredsAsString( SSLSocket sSocket, MessageDigest md, String prefix )
  {

    String ans = EMPTY_S;

    // Just in case we don't get anything, build an empty one...
    SSLSession session = sSocket.getSession();
    // This loop runs at most once because every path ends in break. An invalid session leaves the
    // empty string. So do peer certificates that cannot be read, such as when the peer was not
    // authenticated.
    while ( session.isValid() )
    {

      Certificate[] certs = null;
      try
      {
        certs = session.getPeerCertificates();
      }
      catch ( Exception e )
      {
        break;
      }
      // Only the first certificate, the peer's own, is hashed; the rest of the chain plays no
      // part.
      Certificate peerCert = certs[0];
      PublicKey pk = peerCert.getPublicKey();

      // The digester comes from the caller, so reset drops any data left in it and the thumbprint
      // covers only this key.
      md.reset();
      byte[] thumbprint = md.digest( pk.getEncoded() );
      // With a null prefix the result is the encoded thumbprint alone.
      if ( prefix != null )
      {
        ans = prefix;
      }
      // This overload writes the thumbprint in Base64, while the Certificate overload writes hex,
      // so the two give different strings for the same key.
      ans += Util.base64Encode( thumbprint );
      break;
    }
    return ans;
  }

  /**
   * A null alg means DEFAULT_ALG; an algorithm no installed provider offers makes this return
   * null.
   */
  public static MessageDigest getCredDigester( String alg )
  {
    MessageDigest md = null;
    if ( alg == null )
    {
      alg = DEFAULT_ALG;
    }
    try
    {
      md = MessageDigest.getInstance( alg );
    }
    catch ( NoSuchAlgorithmException nsae )
    {

    }
    return md;
  }

  public static String getCredsAsString( Certificate peerCert, MessageDigest md, String prefix )
  {

    String ans = EMPTY_S;

    PublicKey pk = peerCert.getPublicKey();

    md.reset();
    byte[] thumbprint = md.digest( pk.getEncoded() );
    if ( prefix != null )
    {
      ans = prefix;
    }
    // Hex, upper case, two characters per digest byte.
    ans += Util.byteArrayToHexString( thumbprint );

    return ans;

  }

  static Object SYNCH_OBJECT = new Object();

  public static String getCredsAsThumbString( Certificate cert )
  {
    String thumb = null;
    // Each call builds its own digester, so the lock only orders callers of this method.
    synchronized ( SYNCH_OBJECT )
    {
      MessageDigest md = CredBuilder.getCredDigester( DEFAULT_ALG );
      thumb = CredBuilder.getCredsAsString( cert, md, DEFAULT_PREFIX );
    }
    return thumb;
  }

  private CredBuilder()
  {
  }

}
