package com.ibm.tklm.log4jfacade;

import org.apache.logging.log4j.LogManager;

/**
 * A thin facade that hands each call on to a log4j 2 logger of the same name.
 */
public class Logger
{
  private final org.apache.logging.log4j.Logger logger;

  private Logger( org.apache.logging.log4j.Logger logger )
  {
    this.logger = logger;
  }

  public static Logger getLogger( String name )
  {
    return new Logger( LogManager.getLogger( name ) );
  }

  public void debug( String message )
  {
    logger.debug( message );
  }

  public void error( String message, Throwable t )
  {
    logger.error( message, t );
  }
}
