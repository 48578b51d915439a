package com.ibm.tklm.common.config;

import java.io.IOException;

/**
 * A configuration kept in a file: init loads it, add sets one value, write saves it back.
 */
public interface Config
{
  /**
   * Creates the Config implementation of the given class name.
   */
  static Config getInstance( String className ) throws ReflectiveOperationException
  {
    return (Config)Class.forName( className ).getDeclaredConstructor().newInstance();
  }

  void init( String fileName ) throws IOException;

  void add( String key, String value );

  void write() throws IOException;

  void reload() throws IOException;
}
