package com.ibm.tklm.common.util.credvault;

public class CredVaultUtil
{
  /**
   * The path of the config file: the one named by the KMIPConfigProperties system property.
   */
  public static String getConfigLocation()
  {
    return System.getProperty( "KMIPConfigProperties" );
  }

  private CredVaultUtil()
  {
  }
}
