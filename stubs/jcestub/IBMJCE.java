package jcestub;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * STAND-IN for the IBMJCE provider, which neither ships with this JDK nor can be had from a
 * registry. It offers Cipher "AES" and MessageDigest "SHA5" (SHA-512) and hands both on to the
 * JDK's own providers. stubs/java.security registers it; nothing in src/main does.
 */
public class IBMJCE extends Provider
{
  private static final long serialVersionUID = 1L;

  public IBMJCE()
  {
    this( "IBMJCE" );
    handOn( "MessageDigest", "SHA5", "SUN", "SHA-512" );
  }

  protected IBMJCE( String name )
  {
    super( name, "1.0", "Stand-in for " + name + ": the JDK's AES and SHA-512" );
    handOn( "Cipher", "AES", "SunJCE", "AES" );
  }

  /**
   * Offers alg of the given type as the JDK provider's jdkAlg.
   */
  private void handOn( String type, String alg, String jdkProvider, String jdkAlg )
  {
    putService( new Service( this, type, alg, getClass().getName(), null, null )
    {
      @Override
      public Object newInstance( Object parameter ) throws NoSuchAlgorithmException
      {
        return Security.getProvider( jdkProvider ).getService( type, jdkAlg ).newInstance( parameter );
      }
    } );
  }
}
