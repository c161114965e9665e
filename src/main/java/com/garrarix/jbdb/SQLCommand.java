package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;

/**
 * all commands come from an EntryPoint, which is expected at the construction
 * EntryPoint's may have a mutex; synchronization is at the level of the
 * execute functions
 */
abstract class SQLCommand
{
   private final EntryPoint   _entryPoint;
   
   
   public SQLCommand( EntryPoint entryPoint )
   {
      _entryPoint = entryPoint;
   }
   
   
   /**
    * the object to synchronize on is taken from the EntryPoint
    */
   protected final Object getSynchronizationObject()
   {
      return _entryPoint.getSynchronizationObject();
   }

   
   /**
    * subclasses override this method when executed through execute();
    * the default implementation throws an Error
    */
   public void run()
         throws SQLException, IOException, InterruptedException
   {
      throw new Error( "UNREACHED" );
   }
   
   /**
    * subclasses override this method when executed through executeInt();
    * the default implementation throws an Error
    */
   public int runInt()
         throws SQLException, IOException, InterruptedException
   {
      throw new Error( "UNREACHED" );
   }
   
   /**
    * subclasses override this method when executed through executeBoolean();
    * the default implementation throws an Error
    */
   public boolean runBoolean()
         throws SQLException, IOException, InterruptedException
   {
      throw new Error( "UNREACHED" );
   }

   /**
    * subclasses override this method when executed through executeString();
    * the default implementation throws an Error
    */
   public String runString()
         throws SQLException, IOException, InterruptedException
   {
      throw new Error( "UNREACHED" );
   }
   
   /**
    * subclasses override this method when executed through executeObject();
    * the default implementation throws an Error
    */
   public Object runObject()
         throws SQLException, IOException, InterruptedException
   {
      throw new Error( "UNREACHED" );
   }
   
   
   public String getDescription()
   {
      return _entryPoint.getEntryPointDescription();
   }

   
   /**
    *  This method executes the SQLCommand.  First it locks the synchronization
    *  object of the entrypoint, then it calls the run method matching the
    *  requested return class, which must do the actual communication.
    */
   Object execute( Class returnClass ) throws SQLException
   {
      Object result;
      
      try
      {
         // All run variants hold the entry point's lock, so one connection carries only one
         // request/response exchange at a time.
         synchronized( this.getSynchronizationObject() )
         {
            if( returnClass.equals( Void.class ) )
            {
               run();
               result = null;
            }
            else if( returnClass.equals( Integer.class ) )
            {
               result = new Integer( runInt() );
            }
            else if( returnClass.equals( Boolean.class ) )
            {
               result = new Boolean( runBoolean() );
            }
            else if( returnClass.equals( String.class ) )
               result = runString();
            else if( returnClass.equals( Object.class ) )
               result = runObject();
            else
               throw new Error( "UNREACHED" );
         }
      }
      catch( IOException e )
      {
         // I/O and interrupt failures are wrapped as protocol errors and logged with the entry
         // point's description.
         throw protocolError(
            "I/O problem while communicating with subprocess", e
         );
      }
      catch( InterruptedException e )
      {
         throw protocolError(
            "problem while communicating with subprocess", e
         );
      }
      catch( JbdbAPIException e )
      {
         // API exceptions get the entry point's description attached before rethrow.
         e.setDescription( getDescription() );
         throw e;
      }
      
      // other SQLExceptions are rethrown unchanged
      catch( SQLException e )
      {
         throw e;
      }
      
      return result;
   }
   
   
   public JbdbConnection.JbdbProtocolException protocolError(
      String msg, Throwable throwable
   )
   {
      JbdbDatabase.getSingleton().getLogger().logError(
         msg + ", " + getDescription()
      );
      return new JbdbConnection.JbdbProtocolException( msg, throwable );
   }
   
   /**
    * executes run() with the synchronization object held, no return value
    */
   void execute() throws SQLException { execute( Void.class ); }
   
   
   /**
    * executes runInt() with the synchronization object held
    */
   int executeInt() throws SQLException
   {
      return ((Integer) execute( Integer.class )).intValue();
   }

   /**
    * executes runBoolean() with the synchronization object held
    */
   boolean executeBoolean() throws SQLException
   {
      return ((Boolean) execute( Boolean.class )).booleanValue();
   }

   
   /**
    * executes runString() with the synchronization object held
    */
   String executeString() throws SQLException
   {
      return (String) execute( String.class );
   }
   
   
   /**
    * executes runObject() with the synchronization object held
    */
   Object executeObject() throws SQLException
   {
      return execute( Object.class );
   }
   
   
   
   interface EntryPoint
   {
   /**
    * the object SQLCommand synchronizes on while executing; it is provided
    * where the actual synchronization object is known
    */
      Object   getSynchronizationObject();
      
      String   getEntryPointDescription();
   }

}
