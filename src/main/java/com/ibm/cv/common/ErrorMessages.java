package com.ibm.cv.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the texts of the cvcommonmsg bundle, with their {0} filled in.
 */
public class ErrorMessages
{
  public static String getString( String key, Object arg )
  {
    return MessageFormat.format( ResourceBundle.getBundle( cvcommonmsg.CLASS_NAME ).getString( key ), arg );
  }

  private ErrorMessages()
  {
  }
}
