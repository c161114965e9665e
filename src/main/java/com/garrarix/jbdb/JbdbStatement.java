/*
 * Drives one prepared statement on the server over a shared JbdbConnection. Each request sends a
 * one-letter name and the server statement number, is flushed, and is answered by the same letter,
 * an optional SQL error and an end-of-response marker. prepare() obtains that number. execute(),
 * fetch(), breek() and the metadata request need it and otherwise fail with SQLSTATE HY010. Bound
 * parameter values travel with each execute, and fetched rows are buffered locally, with the head
 * of the buffer as the current row. SQLCommand locks the connection returned by
 * getSynchronizationObject() while it runs a command.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * represents a statement entity in sqlserver
 */
class JbdbStatement implements SQLCommand.EntryPoint
{
   /**
    * Describes one result column reported by the server; the nullable flag holds one of the three
    * NULLABLE_ constants.
    */
   public class Column
   {
      public final static int NULLABLE_FALSE     = 0;
      public final static int NULLABLE_TRUE      = 1;
      public final static int NULLABLE_UNKNOWN   = 2;

      private final String    _name;
      private final JbdbType  _type;
      private final int       _nullable;
      
      public Column( String name, JbdbType type, int nullable )
      {
         _name = name;
         _type = type;
         _nullable = nullable;
      }
      
      // getDepth()
      //
      // The depth as reported by the column's type.
      
      public int getDepth()
      {
         return _type.getDepth();
      }
      
      public String getName()
      {
         return _name;
      }
      
      public JbdbType getType()
      {
         return _type;
      }
      
      // 0 --> no, 1 --> yes, 2 --> don't know
      public int isNullable()
      {
         return _nullable;
      }
   }
   
   
   static class Parameter {
      private final JbdbType  _type;
      
      public Parameter( JbdbType type ) {
         _type = type;
      }
      
      public JbdbType  getType() {
         return _type;
      }
   }
   
   
   /**
    * Column and parameter descriptions of the prepared statement; both lists stay empty until
    * fill() reads them from the server.
    */
   class Metadata {
      private List   _columns    = new ArrayList();
      private List   _parameters = new ArrayList();

      public Metadata()
      {
         // fill() is not called on construction; getMetadata() calls it
         // the first time the metadata is needed.
      }

      /**
       * Sends a 'D' request for the statement number and reads two lists separated by a comma: the
       * result columns, then the parameter types. If the server reports an error, neither list is
       * read and both stay empty, but the end of the response is still consumed.
       */
      private void fill() throws SQLException, IOException
      {
         checkPrepared();
         _connection.sendRequestName('D');
         _connection.sendInt(_nr);
         _connection.sendEndOfRequest();
         // reading first list
         _connection.flush();
         _connection.receiveCheckByte('D');
         SQLException columnsException = _connection.receiveSQLException();
         if( columnsException == null )
         {
            // Each column entry is a name, a comma, a type name, a comma, then an optional boolean
            // nullable flag.
            while( _connection.receiveListPart() ) {
               String   name     = _connection.receiveTypedString();
               _connection.receiveCheckComma();
               JbdbType type = _connection.receiveTypeName();
               _connection.receiveCheckComma();
               // When the server omits the flag, the column is recorded as NULLABLE_UNKNOWN (2).
               int      nullable = JbdbStatement.Column.NULLABLE_UNKNOWN;
               if( _connection.receiveOptional() ) {
                  nullable = _connection.receiveTypedBoolean()
                           ? JbdbStatement.Column.NULLABLE_TRUE
                           : JbdbStatement.Column.NULLABLE_FALSE;
               }
               _columns.add( new JbdbStatement.Column( name, type, nullable ) );
            }

            _connection.receiveCheckComma();

            // reading of second list
            while( _connection.receiveListPart() )
               _parameters.add( new Parameter( _connection.receiveTypeName() ) );
         }
         _connection.receiveEndOfResponse();
      }
      
      public int getNumParameters()
      {
         return _parameters.size();
      }
      
      public Parameter getParameter( int index )
      {
         return (Parameter) _parameters.get( index );
      }

      public int getNumResultColumns()
      {
         return _columns.size();
      }
      
      public Column getColumn( int index )
      {
         return (Column) _columns.get( index );
      }
   }
   
   
   /**
    * Stays null under the connection-based constructor until jbdb1SetSession() supplies it;
    * prepare() needs it for the session number.
    */
   private JbdbSession     _session    = null;
   private JbdbConnection  _connection = null;
   /**
    * Local id under which this object is registered; destroy() unlinks it from the database and
    * from the session.
    */
   private final int       _id;
   
   private boolean         _isPrepared = false;
   /**
    * Statement number assigned by the server in prepare(); it has meaning only while _isPrepared
    * is true.
    */
   private   int           _nr;
   /**
    * Time-out sent with execute(); a negative value, the default, sends none.
    */
   private   int           _timeOut = -1;
   /**
    * Rows received but not yet consumed; element 0 is the current row returned by getCurrentRow().
    */
   private final List      _fetchedRows = new LinkedList();
   /**
    * Set from the server's end-of-data flag; while it is false, fetch() asks for more rows once
    * the buffer is empty.
    */
   private boolean         _allRowsFetched = false;
   /**
    * Bound values keyed by Integer parameter number. Bindings survive execute() and prepare(), and
    * binding the same number again replaces the value.
    */
   private final Map       _parameterValues = new HashMap();
   /**
    * Error from the end of a fetch response, held back until the buffered rows have been consumed.
    */
   private SQLException    _error = null;
   
   private Metadata        _metadata = null;
   
   
   public JbdbStatement( JbdbConnection connection, int id )
   {
      _connection = connection;
      _id = id;
   }
   
   
  /**
   * JBDB1 method: sets the session of this statement
   */
   public void jbdb1SetSession( JbdbSession session )
   {
      _session = session;
   }

   public JbdbStatement( JbdbSession session, int id )
   {
      _session    = session;
      _connection = _session.getConnection();
      _id         = id;
   }
   
   
   /**
    * closes any previous prepared statement and prepares the given statement
    * on the server; on success the statement is marked as prepared
    */
   public void prepare( String statement )
      throws SQLException, IOException
   {
      // Any earlier server-side statement is released first, and cached metadata and fetch state
      // are dropped since they described that statement.
      close();
      _metadata = null;
      _allRowsFetched = false;
      _fetchedRows.clear();
      _error = null;
      
      _connection.sendRequestName( 'P' );
      _connection.sendInt( _session.getNr() );
      _connection.sendComma();
      _connection.sendString( statement );
      _connection.sendEndOfRequest();
      _connection.flush();

      _connection.receiveCheckByte( 'P' );
      // The statement number follows only when the server reported no error, so a failed prepare
      // leaves the statement unprepared.
      if( _connection.receiveSQLException() == null )
         markPrepared( _connection.receiveTypedInt() );
      _connection.receiveEndOfResponse();
   }
   
   
   public void markPrepared( int nr )
   {
      _isPrepared = true;
      _nr = nr;
   }
   
   public int getId()
   {
      return _id;
   }

   public JbdbSession getSession()
   {
      return _session;
   }

   public void execute( int maxRows )
         throws SQLException, IOException
    
   {
      checkPrepared();
      // Each execute starts a new result, so rows and a held-back error of an earlier one are no
      // longer fetched.
      _allRowsFetched = false;
      _fetchedRows.clear();
      _error = null;
      _connection.sendRequestName( 'E' );
      _connection.sendInt( _nr );
      
      _connection.sendComma();
      // Each binding goes out as a list item: the parameter number, a comma, then '+' with the
      // value string, or '-' for a null value. The HashMap's iteration order decides the order of
      // the items.
      Iterator iter = _parameterValues.entrySet().iterator();
      while( iter.hasNext() )
      {
         Map.Entry entry = (Map.Entry) iter.next();
         int         parameterNr    = ((Integer) entry.getKey()).intValue();
         String      parameterValue = (String) entry.getValue();
         
         _connection.sendListItem();
         _connection.sendInt( parameterNr );
         _connection.sendComma();
         if( parameterValue != null )
         {
            _connection.sendByte( '+' );
            _connection.sendString( parameterValue );
         }
         else
            _connection.sendByte( '-' );
      }
      // An empty list item closes the parameter list.
      _connection.sendEmptyList();
      
      _connection.sendComma();
      // A row limit is sent only when it is non-negative: maxRows 0 sends '+' and 0, while -1
      // sends just '-'.
      if( maxRows >= 0 )
      {
         _connection.sendByte( '+' );
         _connection.sendInt(  maxRows );
      }
      else
         _connection.sendByte( '-' );
         
      _connection.sendComma();
      if( _timeOut >= 0 )
      {
         _connection.sendByte( '+' );
         _connection.sendInt( _timeOut );
      }
      else
         _connection.sendByte( '-' );
         
      _connection.sendEndOfRequest();
      _connection.flush();
      
      _connection.receiveCheckByte( 'E' );
      _connection.receiveSQLException();
      _connection.receiveEndOfResponse();
   }
   
   
   /**
    * Every statement sharing this connection returns the same object, so commands run through
    * SQLCommand on any of them are serialized.
    */
   public Object getSynchronizationObject()
   {
      return _connection;
   }
   
   
   /**
    * if the statement is prepared, send a close request to the server and
    * receive ok or error
    */
   public void close() throws SQLException, IOException
   {
      // Nothing is sent for an unprepared statement, so close() may be called repeatedly, as
      // prepare() does before each new preparation.
      if( _connection != null && _isPrepared )
      {
         _connection.sendRequestName( 'C' );
         _connection.sendInt( _nr );
         _connection.sendEndOfRequest();
         _connection.flush();
         
         _connection.receiveCheckByte( 'C' );
         _connection.receiveSQLException();
         _connection.receiveEndOfResponse();
         
         _isPrepared = false;
      }
   }


   public void destroy() throws SQLException, IOException
   {
      // Unlinking comes before close(), so the registrations are dropped even when the close
      // request fails.
      JbdbDatabase.getSingleton().unlinkJbdbObject( _id );
      if( _session != null )
         _session.unlinkStatement( _id );
      close();
   }
   
   public void setTimeOut( int timeOut )
   {
      _timeOut = timeOut;
   }
   
   /**
    * Drops the current row, refills the buffer from the server when it is empty and more rows may
    * exist, and returns whether a row is now current. For example, after execute() the first call
    * fetches a batch [r1, r2] and makes r1 current. The second makes r2 current, and the third
    * empties the buffer and fetches again unless the server had reported the end.
    */
   public boolean fetch()
         throws SQLException, IOException
   {
      // remove the current row if any
      if( !_fetchedRows.isEmpty() )
         _fetchedRows.remove( 0 );
      
      if( _fetchedRows.isEmpty() && ! _allRowsFetched )
         fetchToBuffer();
      
      // With no row left, a held-back fetch error is thrown and cleared, so it is not thrown a
      // second time.
      if( _fetchedRows.isEmpty() )
      {
         // no rows remaining
         if( _error != null )
         {
            // throw an error that was reported while fetching
            SQLException error = _error;
            _error = null;
            throw error;
         }
         return false;
      }
      else
      {
         // rows are fetched
         return true;
      }
   }
   
   
   /**
    * Sends an 'F' request and appends every row of the reply to the buffer; each row is a nested
    * list of values read with receiveAny().
    */
   private void fetchToBuffer()
         throws SQLException, IOException
   {
      checkPrepared();
      
      _connection.sendRequestName( 'F' );
      _connection.sendInt( _nr );
      _connection.sendEndOfRequest();
      _connection.flush();
      
      _connection.receiveCheckByte( 'F' );
      while( _connection.receiveListPart() )
      {
         JbdbRow currentRow = new JbdbRow();
         while( _connection.receiveListPart() ) {
            currentRow.add( _connection.receiveAny() );
         }
         _fetchedRows.add( currentRow );
      }
      
      _connection.receiveCheckComma();
      // After the rows come a comma and an optional error; the server's end-of-data flag follows
      // only when there is no error, and an error leaves _allRowsFetched false.
      SQLException error = _connection.receiveSQLException();
      if( error == null )
         _allRowsFetched = _connection.receiveTypedBoolean();
      else
         _allRowsFetched = false;
      
      // An error raised while closing the response is stored rather than thrown, so rows already
      // buffered are still delivered and fetch() throws it once they run out.
      try
      {
         _connection.receiveEndOfResponse();
      }
      catch( SQLException e )
      {
         _error = e;
      }
   }
   
   
   /**
    * Guards the requests that send _nr, throwing SQLSTATE HY010 when no prepare() has succeeded.
    */
   private void checkPrepared()
         throws SQLException
   {
      if( !_isPrepared )
         throw new SQLException(
            "function sequence error, statement not prepared",
            "HY010",
            0
         );
   }
   
   /**
    * Throws when fetch() has produced no row, or when execute(), prepare() or breek() has emptied
    * the buffer.
    */
   public JbdbRow getCurrentRow()
         throws SQLException
   {
      if( _fetchedRows.isEmpty() )
         throw new SQLException( "no current row" );
      else
         return (JbdbRow) _fetchedRows.get( 0 );
   }
   
   
   public String getEntryPointDescription()
   {
      return "statement id " + _id;
   }
   
   
   
   /**
    * Discards the buffered rows, then sends a 'B' request for the statement; a held-back fetch
    * error is kept.
    */
   public void breek() throws IOException, SQLException
   {
      checkPrepared();

      _allRowsFetched = false;
      _fetchedRows.clear();

      _connection.sendRequestName( 'B' );
      _connection.sendInt( _nr );
      _connection.sendEndOfRequest();
      _connection.flush();

      _connection.receiveCheckByte( 'B' );
      _connection.receiveSQLException();
      _connection.receiveEndOfResponse();
   }
   
   
   
   // Statement (Meta)data
   

   public int getNumParameters() throws IOException, SQLException
   {
      return getMetadata().getNumParameters();
   }
   
   
   /**
    * Metadata is requested from the server on first use and cached until prepare() discards it.
    */
   public Metadata getMetadata()
      throws IOException, SQLException
   {
      if( _metadata == null ) {
         _metadata = new Metadata();
         _metadata.fill();
      }
      return _metadata;
   }
   
   
   // Parameter binding
   
   public void bindParameter( int parameterNr, String parameterValue )
   {
      // Only records the value; it is sent with the next execute().
      _parameterValues.put( new Integer( parameterNr ), parameterValue );
   }
}
