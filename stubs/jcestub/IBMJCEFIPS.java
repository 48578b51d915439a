package jcestub;

/**
 * STAND-IN for the IBMJCEFIPS provider, which createCipher takes once the config file says
 * usefips=true. It offers Cipher "AES" only, the JDK's own, and is not FIPS certified.
 */
public class IBMJCEFIPS extends IBMJCE
{
  private static final long serialVersionUID = 1L;

  public IBMJCEFIPS()
  {
    super( "IBMJCEFIPS" );
  }
}
