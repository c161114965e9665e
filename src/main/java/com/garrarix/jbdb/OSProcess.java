/*
 * A JbdbConnection whose streams belong to an operating-system process started from the given
 * command array at construction. The input stream reads the process's standard output, and the
 * output stream feeds its standard input.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection to a jbdb subprocess
 */
class OSProcess extends JbdbConnection
{
   private final Process _process;
   
   OSProcess( int connId, String[] commands ) throws IOException
   {
      super( connId );
      _process = Runtime.getRuntime().exec( commands );
   }

   public InputStream getErrorStream() throws IOException
   {
      return _process.getErrorStream();
   }

   public InputStream getInputStream() throws IOException
   {
      return _process.getInputStream();
   }

   public OutputStream getOutputStream() throws IOException
   {
      return _process.getOutputStream();
   }
   
   public int waitFor() throws IOException, InterruptedException
   {
      return _process.waitFor();
   }
}
