/*
 * Opens a connection to a new jbdb process on each exec() call. It builds the command line once
 * and caches it until setHomeDirectory() resets it.
 */
package com.garrarix.jbdb;

import java.io.File;
import java.io.IOException;

class OSProcessFactory implements JbdbProcessFactory
{
   private static final String SLASH = File.separator;
   
   private String _jbdbHome;
   private String[] _jbdbCommandLine;
   
   public OSProcessFactory()
   {
   }
   
   public void setHomeDirectory( String homeDirectoryPath )
   {
      _jbdbHome = homeDirectoryPath;
      _jbdbCommandLine = null;
   }
   
   public JbdbConnection exec( int connId )
      throws IOException
   {
      return new OSProcess( connId, getJbdbCommandLine() );
   }
   
   private String[] getJbdbCommandLine()
         throws IOException
   {
      // The binary directory is resolved before _jbdbHome is filled from JBDBHOME, so with no
      // configured home the search tries BSE_BIN first. A non-empty home is also passed to the
      // binary after "-h".
      if( _jbdbCommandLine == null )
      {
         // Where the separator is a backslash, the name gets ".exe"; elsewhere it gets the other
         // suffix.
         String jbdbName =   "jbdb"
                          + (   SLASH.equals( "\\" )
                              ? ".exe"
                              : "6.2"
                            );
         String jbdbBinDir = findJbdbBinDirectory();
         String jbdbFullPath = jbdbBinDir + SLASH + jbdbName;
         
         if( _jbdbHome == null  ||  _jbdbHome.length() == 0 )
            _jbdbHome = Util.getenv( "JBDBHOME" );
         
         if(     _jbdbHome == null     //  no home known
             ||  _jbdbHome.length() == 0
         )
         {
             _jbdbCommandLine = new String[] {
                jbdbFullPath
             };
         }
         else
         {
            _jbdbCommandLine = new String[] {
               jbdbFullPath, "-h", _jbdbHome
            };
         }
      }
      
      return _jbdbCommandLine;
   }
   
   /**
    * Search order: the configured home's bin, BSE_BIN itself, JBDBHOME's bin, then BSE's bin. An
    * empty value counts as unset, and with none of them set an IOException is thrown.
    */
   private String findJbdbBinDirectory()
      throws IOException
   {
      if( _jbdbHome != null  &&  _jbdbHome.length() != 0 )
         return _jbdbHome + SLASH + "bin";

      String bseBin = Util.getenv( "BSE_BIN" );
      if( bseBin != null  &&  bseBin.length() != 0 )
         return bseBin;

      String jbdbHome = Util.getenv( "JBDBHOME" );
      if( jbdbHome != null  &&  jbdbHome.length() != 0 )
         return jbdbHome + SLASH + "bin";

      String bse = Util.getenv( "BSE" );
      if( bse != null  &&  bse.length() != 0 )
         return bse + SLASH + "bin";

      throw new IOException(
           "Don't know where to find jbdb binary: "
         + "Neither JBDBHOME, BSE_BIN or BSE were set"
      );
   }
}
