package com.garrarix.jbdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Utility methods used by the other classes of this package.
 */
class Util
{
   private static final Hashtable    _EnvVarCache = new Hashtable();
   private static final boolean      _CauseSupported;
   
   
   /**
    * Checks once whether Throwable.getCause exists on this runtime; the cause chain and initCause
    * are only used when it does.
    */
   static
   {
      boolean causeSupported;
      try
      {
         new Exception().getCause();
         causeSupported = true;
      }
      catch( java.lang.NoSuchMethodError e )
      {
         causeSupported = false;
      }
      _CauseSupported = causeSupported;
   }
   
   
   /**
    * Getter for the environment variables.  This method tries to use the method
    * System.getenv(String).  When that throws an Error, this method will
    * execute the "set VARIABLE" or "env" command and look for the variable
    * in its output.  Values are cached.
    *
    * @param   varName      the name of the variable
    * @return               the value of the variable; if not found, ""
    */
   public static String getenv( String varName ) throws IOException
   {
      // First look in the cache
      if( _EnvVarCache.containsKey( varName ) )
         return (String) _EnvVarCache.get( varName );

      // Synchronize so only the first call will do the work
      synchronized( _EnvVarCache )
      {
         // First look in the cache BUT inside the synchronized block
         if( _EnvVarCache.containsKey( varName ) )
            return (String) _EnvVarCache.get( varName );

         // Either get the value from System.getenv or get it from the OS
         String varValue;
         try
         {
            varValue = System.getenv( varName );
         }
         catch( java.lang.Error e )
         {
            // System.getenv is unavailable:
            // start a process and parse its output
            InputStream inputStream;
            String[] commandArray;
            // Windows prints only "set NAME"; elsewhere the whole environment is listed and
            // searched.
            if( System.getProperty("os.name").toLowerCase().startsWith(
               "windows"
            ) )
            {
               commandArray =
                  new String[]{ "cmd.exe", "/c", "set " + varName } ;
            }
            else
            {
               commandArray = new String[]{ "env" };
            }
            try
            {
               Properties props = new Properties();
               inputStream = Runtime.getRuntime().exec(commandArray)
                  .getInputStream();
   
               StringBuffer sb  = new StringBuffer();
               boolean      eof = false;
               char         c   = '\0';
               while( !eof )
               {
                  byte[] buff = new byte[1024];
                  int bytesRead = inputStream.read( buff, 0, 1024 );
                  if( bytesRead > 0 )
                  {
                     String newStr = new String( buff, 0, bytesRead );
                     
                     for( int i = 0; i < newStr.length(); i++ )
                     {
                        c = newStr.charAt( i );
                        sb.append( c );
                        // If a backslash was found, append another to escape it
                        if( c == '\\' )
                           sb.append( c );
                     }
                  }
                  else
                  {
                     eof = true;
                  }
               }
               // Parse the "NAME=value" lines as properties
               props.load( new StringBufferInputStream( sb.toString() ) );
               varValue = props.getProperty( varName, "" );
            }
            catch( java.lang.Exception e2 )
            {
               // Any failure while running or parsing the command yields "", which is cached like
               // a real value.
               varValue = "";
            }
         }

         // Unset variables become "", so callers only need a length check.
         if( varValue == null )
            varValue = "";

         _EnvVarCache.put( varName, varValue );
         return varValue;
      }
   }
   
   
   public static String GetCompleteMessage( Throwable e )
   {
      if( _CauseSupported )
      {
         Throwable t = e;
         StringBuffer msg = new StringBuffer();
         boolean first = true;
         // Joins the messages along the cause chain with "; ", skipping null messages.
         while( t != null )
         {
            if( t.getMessage() != null )
            {
               if( !first ) msg.append( "; " );
               msg.append( t.getMessage() );
               first = false;
            }
            t = t.getCause();
         }
         return msg.toString();
      }
      else
      {
         return e.getMessage();
      }
   }
   
   
   public static SQLException ToSQLException( String str, Throwable e )
   {
      String exceptionMessage = Util.GetCompleteMessage( e );
      // GetCompleteMessage may return null when cause chains are not supported and the exception
      // has no message; this line then throws NullPointerException.
      if( exceptionMessage.length() > 0 )
         str = str + "; " + exceptionMessage;
      
      SQLException s = new SQLException( str );
      if( Util._CauseSupported )
         s.initCause( e );
      return s;
   }
}
