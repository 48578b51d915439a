/*
 * Checked exception for failures while encrypting or decrypting property values; it can wrap a
 * cause, carry a message, or both, and any message it is given is also kept in its own msg field.
 */
package com.ibm.cv.common;

/**
 * This class represents the central Exception class for the CV encryption/decryption for properties values in KMIPConfig properties file.
 */
public class EncryptionException extends Exception
{
  public static final String ErrorMessages_java_copyright = "Licensed Materials - Property of Examplesoft\n" + "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
      + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
      + "restricted by GSA ADP Schedule Contract with Examplesoft.\n";

  public static final String CVException_java_sourceCodeID = "2 92 " + "1.2 CVBASE/ws/code/CVCommon/src/com/ibm/cv/common/"
      + "EncryptionException.java, cv.common, cvx.cv, 201208210938 2/27/10 17:20:26";

  private static final long serialVersionUID = -612064347898038811L;

  protected String msg;

  public String getMsg()
  {
    return msg;
  }

  /**
   * Leaves msg null, so getMsg returns null here even though getMessage reports the cause's text
   * whenever the cause is not null.
   */
  public EncryptionException( Throwable e )
  {
    super( e );
  }

  public EncryptionException( String msg )
  {
    super( msg );
    this.msg = msg;
  }

  public EncryptionException( String msg, Throwable e )
  {
    super( msg, e );
    this.msg = msg;
  }
}
