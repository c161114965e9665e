/*
 * Stand-in for the jbdb database process, which can't be had here; stubs/bin/jbdb6.2 starts it.
 * It reads the library's requests from stdin, hands the SQL to an in-memory H2 database and
 * writes the answers to stdout, in the library's wire format. Each failure that it answers is
 * also written as one line to stderr.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.api.ErrorCode;
import org.h2.api.Interval;
import org.h2.api.IntervalQualifier;
import org.h2.message.DbException;

public class JbdbStub
{
   // The stand-in's own settings, handed out by the I and V requests.
   private static final int      PROTOCOL_VERSION    = 3;
   private static final String   VERSION             = "6.2 (H2 stand-in)";
   private static final String   LANGUAGE            = "E";
   private static final String   PACKAGE_COMBINATION = "h2";

   /** Rows sent for one F request. */
   private static final int      BATCH_SIZE          = 50;
   /** The length H2 reports for a string or binary type declared without one. */
   private static final int      UNDECLARED_LENGTH   = 1000000000;
   /** Lazy execution lets an error part-way through a result come after the rows before it. */
   private static final String   URL = "jdbc:h2:mem:jbdb;DATABASE_TO_LOWER=TRUE;LAZY_QUERY_EXECUTION=TRUE";

   /** A prepared statement and its open result, if any. */
   private static class Statement
   {
      final PreparedStatement prepared;
      ResultSet               result = null;

      Statement( PreparedStatement prepared )
      {
         this.prepared = prepared;
      }
   }

   /** A table column by its number: a plain column is its own single part. */
   private static class Column
   {
      final String   name;
      final List     parts;
      final boolean  combined;

      Column( String name, List parts, boolean combined )
      {
         this.name = name;
         this.parts = parts;
         this.combined = combined;
      }
   }

   private final DataInputStream       _in;
   private final DataOutputStream      _out;
   private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
   private final DataOutputStream      _answer = new DataOutputStream( _body );
   /** Reads the data dictionary, and keeps the database open while no session is. */
   private final Connection            _dictionary;
   private final Map                   _sessions = new HashMap();
   private final Map                   _statements = new HashMap();
   private int                         _nextNr = 1;

   JbdbStub() throws SQLException
   {
      _in = new DataInputStream( new BufferedInputStream( new FileInputStream( FileDescriptor.in ) ) );
      _out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( FileDescriptor.out ) ) );
      _dictionary = DriverManager.getConnection( URL );
   }

   /** Arguments: -h home, which the stand-in does not need. */
   public static void main( String[] args ) throws Exception
   {
      try
      {
         new JbdbStub().serve();
      }
      catch( IOException e )
      {
         System.err.println( "protocol error: " + e.getMessage() );
         System.exit( 1 );
      }
      System.exit( 0 );
   }

   /**
    * Answers requests until X or the end of stdin. An answer is built whole before it is sent, so
    * that a failure part-way replaces it with '?' and the error.
    */
   private void serve() throws IOException
   {
      int first;
      while( ( first = _in.read() ) != -1 )
      {
         String request = String.valueOf( (char) first );
         if( first == 'R' )
            request += (char) _in.readByte();
         _body.reset();
         try
         {
            if( !request.equals( "F" ) )
               _answer.writeByte( '!' );
            answer( request );
         }
         catch( SQLException e )
         {
            _body.reset();
            writeError( e );
         }
         _out.writeBytes( request );
         _body.writeTo( _out );
         _out.writeByte( ';' );
         _out.flush();
         if( request.equals( "X" ) )
            return;
      }
   }

   private void answer( String request ) throws IOException, SQLException
   {
      if( request.equals( "I" ) )
      {
         int version = readInt();
         expect( ',' );
         readString();
         expect( ';' );
         checkVersion( version );
         writeString( VERSION );
         _answer.writeByte( ',' );
         writeString( LANGUAGE );
         _answer.writeByte( ',' );
         writeString( PACKAGE_COMBINATION );
         _answer.writeByte( ',' );
         writeString( System.getProperty( "user.name" ) );
      }
      else if( request.equals( "V" ) )
      {
         int version = readInt();
         expect( ';' );
         checkVersion( version );
         writeString( VERSION );
      }
      else if( request.equals( "X" ) )
         expect( ';' );
      else if( request.equals( "S" ) )
      {
         readString();
         expect( ',' );
         readString();
         expect( ';' );
         int nr = _nextNr++;
         _sessions.put( Integer.valueOf( nr ), DriverManager.getConnection( URL ) );
         writeInt( nr );
      }
      else if( request.equals( "$" ) )
      {
         int nr = readInt();
         expect( ';' );
         Connection session = session( nr );
         _sessions.remove( Integer.valueOf( nr ) );
         session.close();
      }
      else if( request.equals( "P" ) )
      {
         int sessionNr = readInt();
         expect( ',' );
         String sql = readString();
         expect( ';' );
         int nr = _nextNr++;
         _statements.put( Integer.valueOf( nr ), new Statement( session( sessionNr ).prepareStatement( sql ) ) );
         writeInt( nr );
      }
      else if( request.equals( "C" ) )
      {
         int nr = readInt();
         expect( ';' );
         Statement statement = statement( nr );
         _statements.remove( Integer.valueOf( nr ) );
         statement.prepared.close();
      }
      else if( request.equals( "D" ) )
         describe();
      else if( request.equals( "E" ) )
         execute();
      else if( request.equals( "F" ) )
         fetch();
      else if( request.equals( "B" ) )
      {
         int nr = readInt();
         expect( ';' );
         Statement statement = statement( nr );
         statement.prepared.cancel();
         closeResult( statement );
      }
      else if( request.equals( "RT" ) )
      {
         String table = readString();
         expect( ';' );
         List columns = columns( table );
         for( int i = 0; i < columns.size(); i++ )
         {
            Column column = (Column) columns.get( i );
            _answer.writeByte( ':' );
            writeString( column.name );
            _answer.writeByte( ',' );
            writeInt( i + 1 );
            _answer.writeByte( ',' );
            writeBoolean( column.combined );
         }
         _answer.writeByte( '.' );
      }
      else if( request.equals( "RC" ) || request.equals( "RR" ) )
      {
         String table = readString();
         expect( ',' );
         int number = readInt();
         expect( ';' );
         List columns = columns( table );
         if( number < 1 || number > columns.size() )
            throw DbException.get( ErrorCode.COLUMN_NOT_FOUND_1, table + "." + number ).getSQLException();
         Column column = (Column) columns.get( number - 1 );
         if( request.equals( "RC" ) )
         {
            for( int i = 0; i < column.parts.size(); i++ )
            {
               _answer.writeByte( ':' );
               writeString( (String) column.parts.get( i ) );
            }
            _answer.writeByte( '.' );
         }
         else
            writeReference( table, column );
      }
      else
         throw new IOException( "unknown request '" + request + "'" );
   }

   private void checkVersion( int version ) throws SQLException
   {
      if( version != PROTOCOL_VERSION )
         throw new SQLException(
            "protocol version " + version + " is not supported, only " + PROTOCOL_VERSION, "08001", 0
         );
   }

   /** The result columns (name, type name, nullable when known), a comma, the parameters' types. */
   private void describe() throws IOException, SQLException
   {
      int nr = readInt();
      expect( ';' );
      PreparedStatement prepared = statement( nr ).prepared;
      ResultSetMetaData columns = prepared.getMetaData();
      for( int i = 1; columns != null && i <= columns.getColumnCount(); i++ )
      {
         _answer.writeByte( ':' );
         writeString( columns.getColumnLabel( i ) );
         _answer.writeByte( ',' );
         writeTypeName( columns.getColumnTypeName( i ), columns.getPrecision( i ) );
         _answer.writeByte( ',' );
         int nullable = columns.isNullable( i );
         if( nullable == ResultSetMetaData.columnNullableUnknown )
            _answer.writeByte( '-' );
         else
         {
            _answer.writeByte( '+' );
            writeBoolean( nullable == ResultSetMetaData.columnNullable );
         }
      }
      _answer.writeByte( '.' );
      _answer.writeByte( ',' );
      ParameterMetaData parameters = prepared.getParameterMetaData();
      for( int i = 1; i <= parameters.getParameterCount(); i++ )
      {
         _answer.writeByte( ':' );
         writeTypeName( parameters.getParameterTypeName( i ), parameters.getPrecision( i ) );
      }
      _answer.writeByte( '.' );
   }

   /** Parameters are numbered from 0; '-' binds NULL. */
   private void execute() throws IOException, SQLException
   {
      int nr = readInt();
      expect( ',' );
      Map values = new TreeMap();
      while( readListPart() )
      {
         Integer parameterNr = Integer.valueOf( readInt() );
         expect( ',' );
         values.put( parameterNr, readOptional() ? readString() : null );
      }
      expect( ',' );
      int maxRows = readOptional() ? readInt() : 0;
      expect( ',' );
      int timeOut = readOptional() ? readInt() : 0;
      expect( ';' );

      Statement statement = statement( nr );
      closeResult( statement );
      PreparedStatement prepared = statement.prepared;
      Iterator iter = values.entrySet().iterator();
      while( iter.hasNext() )
      {
         Map.Entry entry = (Map.Entry) iter.next();
         prepared.setObject( ((Integer) entry.getKey()).intValue() + 1, entry.getValue() );
      }
      prepared.setMaxRows( maxRows );
      prepared.setQueryTimeout( timeOut );
      if( prepared.execute() )
         statement.result = prepared.getResultSet();
   }

   /**
    * Up to BATCH_SIZE rows, a comma, then whether all rows have been sent, or the error that
    * stopped the result after the rows before it.
    */
   private void fetch() throws IOException
   {
      int nr = readInt();
      expect( ';' );
      Statement statement = null;
      try
      {
         statement = statement( nr );
         int count = 0;
         if( statement.result != null )
         {
            ResultSet result = statement.result;
            int nrColumns = result.getMetaData().getColumnCount();
            while( count < BATCH_SIZE && result.next() )
            {
               Object[] row = new Object[nrColumns];
               for( int i = 0; i < nrColumns; i++ )
                  row[i] = result.getObject( i + 1 );
               _answer.writeByte( ':' );
               writeArray( row );
               count++;
            }
            if( count < BATCH_SIZE )
               closeResult( statement );
         }
         _answer.writeByte( '.' );
         _answer.writeByte( ',' );
         _answer.writeByte( '!' );
         writeBoolean( count < BATCH_SIZE );
      }
      catch( SQLException e )
      {
         // the error ends the result
         if( statement != null )
            statement.result = null;
         _answer.writeByte( '.' );
         _answer.writeByte( ',' );
         writeError( e );
      }
   }

   private void closeResult( Statement statement ) throws SQLException
   {
      if( statement.result != null )
         statement.result.close();
      statement.result = null;
   }

   /**
    * The columns by number: the plain columns in their order, then _index1 for the primary key
    * and _index2, _index3, ... for the other unique indexes in the order of their names.
    */
   private List columns( String table ) throws SQLException
   {
      DatabaseMetaData metaData = _dictionary.getMetaData();
      String schema = _dictionary.getSchema();
      List columns = new ArrayList();
      ResultSet rs = metaData.getColumns( null, schema, table, null );
      while( rs.next() )
      {
         if( rs.getString( "TABLE_NAME" ).equals( table ) )
            columns.add( new Column( rs.getString( "COLUMN_NAME" ), Arrays.asList( rs.getString( "COLUMN_NAME" ) ), false ) );
      }
      if( columns.isEmpty() )
         throw DbException.get( ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, table ).getSQLException();

      Map primaryKey = new TreeMap();
      rs = metaData.getPrimaryKeys( null, schema, table );
      while( rs.next() )
         primaryKey.put( Integer.valueOf( rs.getInt( "KEY_SEQ" ) ), rs.getString( "COLUMN_NAME" ) );
      List indexes = new ArrayList();
      if( !primaryKey.isEmpty() )
         indexes.add( new ArrayList( primaryKey.values() ) );

      // rows come ordered by index name and then by position in the index
      Map unique = new TreeMap();
      rs = metaData.getIndexInfo( null, schema, table, true, false );
      while( rs.next() )
      {
         String indexName = rs.getString( "INDEX_NAME" );
         if( !unique.containsKey( indexName ) )
            unique.put( indexName, new ArrayList() );
         ((List) unique.get( indexName )).add( rs.getString( "COLUMN_NAME" ) );
      }
      Iterator iter = unique.values().iterator();
      while( iter.hasNext() )
      {
         List parts = (List) iter.next();
         // the primary key's own index is already _index1
         if( !indexes.contains( parts ) )
            indexes.add( parts );
      }
      for( int i = 0; i < indexes.size(); i++ )
         columns.add( new Column( "_index" + ( i + 1 ), (List) indexes.get( i ), true ) );
      return columns;
   }

   /** '+' and the referenced table, column, update rule and delete rule, or '-'. */
   private void writeReference( String table, Column column ) throws IOException, SQLException
   {
      if( !column.combined )
      {
         ResultSet rs = _dictionary.getMetaData().getImportedKeys( null, _dictionary.getSchema(), table );
         while( rs.next() )
         {
            if( rs.getString( "FKCOLUMN_NAME" ).equals( column.name ) )
            {
               _answer.writeByte( '+' );
               writeString( rs.getString( "PKTABLE_NAME" ) );
               _answer.writeByte( ',' );
               writeString( rs.getString( "PKCOLUMN_NAME" ) );
               _answer.writeByte( ',' );
               writeInt( rs.getInt( "UPDATE_RULE" ) );
               _answer.writeByte( ',' );
               writeInt( rs.getInt( "DELETE_RULE" ) );
               return;
            }
         }
      }
      _answer.writeByte( '-' );
   }

   private Connection session( int nr ) throws SQLException
   {
      Connection session = (Connection) _sessions.get( Integer.valueOf( nr ) );
      if( session == null )
         throw new SQLException( "session " + nr + " does not exist", "08003", 0 );
      return session;
   }

   private Statement statement( int nr ) throws SQLException
   {
      Statement statement = (Statement) _statements.get( Integer.valueOf( nr ) );
      if( statement == null )
         throw new SQLException( "statement " + nr + " does not exist", "HY000", 0 );
      return statement;
   }

   // Reading requests

   private void expect( char c ) throws IOException
   {
      byte b = _in.readByte();
      if( b != c )
         throw new IOException( "expected '" + c + "' but got '" + (char) b + "'" );
   }

   private int readInt() throws IOException
   {
      expect( 'i' );
      return _in.readInt();
   }

   private String readString() throws IOException
   {
      expect( 's' );
      int length = readInt();
      StringBuffer buffer = new StringBuffer();
      for( int i = 0; i < length; i++ )
         buffer.append( _in.readChar() );
      return buffer.toString();
   }

   private boolean readListPart() throws IOException
   {
      return readMarker( ':', '.' );
   }

   private boolean readOptional() throws IOException
   {
      return readMarker( '+', '-' );
   }

   private boolean readMarker( char yes, char no ) throws IOException
   {
      byte b = _in.readByte();
      if( b != yes && b != no )
         throw new IOException( "expected '" + yes + "' or '" + no + "' but got '" + (char) b + "'" );
      return b == yes;
   }

   // Writing answers

   /** '?', then reason, SQLState and error code; the reason also goes to stderr as one line. */
   private void writeError( SQLException e ) throws IOException
   {
      String reason = e.getMessage();
      System.err.println( reason.replace( '\n', ' ' ) );
      _answer.writeByte( '?' );
      writeString( reason );
      writeString( e.getSQLState() );
      writeInt( e.getErrorCode() );
   }

   private void writeInt( int i ) throws IOException
   {
      _answer.writeByte( 'i' );
      _answer.writeInt( i );
   }

   private void writeLong( long l ) throws IOException
   {
      _answer.writeByte( 'l' );
      _answer.writeLong( l );
   }

   private void writeString( String str ) throws IOException
   {
      _answer.writeByte( 's' );
      writeInt( str.length() );
      _answer.writeChars( str );
   }

   private void writeBoolean( boolean b ) throws IOException
   {
      _answer.writeByte( 'b' );
      _answer.writeByte( b ? 't' : 'f' );
   }

   private void writeArray( Object[] elements ) throws IOException, SQLException
   {
      for( int i = 0; i < elements.length; i++ )
      {
         _answer.writeByte( ':' );
         writeValue( elements[i] );
      }
      _answer.writeByte( '.' );
   }

   /**
    * A timestamp goes as the milliseconds of its wall-clock time read as UTC; a value of a kind
    * the wire has no tag for goes as its text.
    */
   private void writeValue( Object value ) throws IOException, SQLException
   {
      if( value == null )
         _answer.writeByte( '-' );
      else if( value instanceof Integer || value instanceof Short || value instanceof Byte )
         writeInt( ((Number) value).intValue() );
      else if( value instanceof Long )
         writeLong( ((Long) value).longValue() );
      else if( value instanceof Number )
      {
         _answer.writeByte( 'r' );
         _answer.writeDouble( ((Number) value).doubleValue() );
      }
      else if( value instanceof Boolean )
         writeBoolean( ((Boolean) value).booleanValue() );
      else if( value instanceof java.sql.Date )
      {
         LocalDate date = ((java.sql.Date) value).toLocalDate();
         _answer.writeByte( 'd' );
         writeInt( date.getYear() );
         writeInt( date.getMonthValue() );
         writeInt( date.getDayOfMonth() );
      }
      else if( value instanceof Timestamp )
      {
         _answer.writeByte( 'u' );
         writeLong( ((Timestamp) value).toLocalDateTime().toInstant( ZoneOffset.UTC ).toEpochMilli() );
      }
      else if( value instanceof byte[] )
      {
         _answer.writeByte( 'w' );
         writeInt( ((byte[]) value).length );
         _answer.write( (byte[]) value );
      }
      else if( value instanceof Array )
      {
         _answer.writeByte( 'a' );
         writeArray( (Object[]) ((Array) value).getArray() );
      }
      else if( value instanceof Interval && ((Interval) value).getQualifier() == IntervalQualifier.DAY )
      {
         _answer.writeByte( 't' );
         _answer.writeByte( 'd' );
         writeInt( (int) signed( (Interval) value ) );
      }
      else if( value instanceof Interval && ((Interval) value).getQualifier() == IntervalQualifier.SECOND )
      {
         _answer.writeByte( 't' );
         _answer.writeByte( 's' );
         writeLong( signed( (Interval) value ) );
      }
      else
         writeString( value.toString() );
   }

   private long signed( Interval interval )
   {
      return interval.isNegative() ? -interval.getLeading() : interval.getLeading();
   }

   /**
    * The type names of JbdbConnection.receiveTypeName, from H2's names: an array with its element
    * count and element type, a string or binary type with its declared length.
    */
   private void writeTypeName( String name, int precision ) throws IOException
   {
      if( name.endsWith( " ARRAY" ) )
      {
         _answer.writeByte( 'a' );
         writeInt( precision );
         writeTypeName( name.substring( 0, name.length() - " ARRAY".length() ), 0 );
      }
      else if( Arrays.asList( "INTEGER", "SMALLINT", "TINYINT", "BIGINT", "BOOLEAN" ).contains( name ) )
         _answer.writeByte( 'i' );
      else if( Arrays.asList( "REAL", "DOUBLE PRECISION", "NUMERIC", "DECIMAL", "DECFLOAT" ).contains( name ) )
         _answer.writeByte( 'r' );
      else if( name.equals( "DATE" ) )
         _answer.writeByte( 'd' );
      else if( name.equals( "TIMESTAMP" ) )
         _answer.writeByte( 'u' );
      else if( name.equals( "INTERVAL DAY" ) || name.equals( "INTERVAL SECOND" ) )
      {
         _answer.writeByte( 't' );
         _answer.writeByte( name.equals( "INTERVAL DAY" ) ? 'd' : 's' );
      }
      else
      {
         _answer.writeByte( name.startsWith( "BINARY" ) ? 'w' : 's' );
         if( precision > 0 && precision < UNDECLARED_LENGTH )
         {
            _answer.writeByte( '+' );
            writeInt( precision );
         }
         else
            _answer.writeByte( '-' );
      }
   }
}
