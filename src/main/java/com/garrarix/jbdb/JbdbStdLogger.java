/*
 * Writes log lines to standard output after "JBDB: " and errors to standard error after "JBDB
 * ERROR: "; connection lines pass through logLine as "ConnId '3', message".
 */
package com.garrarix.jbdb;

class JbdbStdLogger implements JbdbLogger
{
   private static final String PREFIX       = "JBDB: ";
   private static final String PREFIX_ERROR= "JBDB ERROR: ";
   private static final String CONN_ID    = "ConnId '";
   
   public void logConnectionLine( int connId, String message )
   {
      logLine( CONN_ID + connId + "', " + message );
   }
   
   public void logLine( String message )
   {
      System.out.println( PREFIX + message );
   }
   
   public void logError( String message )
   {
      System.err.println( PREFIX_ERROR + message );
   }
}
