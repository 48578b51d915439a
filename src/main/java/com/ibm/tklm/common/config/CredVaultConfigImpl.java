package com.ibm.tklm.common.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The Config of a java.util.Properties file. write() keeps every key and value, though not the
 * file's comments or order.
 */
public class CredVaultConfigImpl implements Config
{
  private final Properties properties = new Properties();

  private String fileName;

  public void init( String fileName ) throws IOException
  {
    this.fileName = fileName;
    reload();
  }

  public void add( String key, String value )
  {
    properties.setProperty( key, value );
  }

  public void write() throws IOException
  {
    try ( OutputStream out = new FileOutputStream( fileName ) )
    {
      properties.store( out, null );
    }
  }

  public void reload() throws IOException
  {
    properties.clear();
    try ( InputStream in = new FileInputStream( fileName ) )
    {
      properties.load( in );
    }
  }
}
