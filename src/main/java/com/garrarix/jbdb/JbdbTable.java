/*
 * Loads a table's column layout from the server at construction and serves it in a fixed order.
 * Columns that carry an index number come first, at their numbered positions, and the remaining
 * columns follow in the order the server listed them. The constructor sends an 'R' 'T' request
 * with the table name and reads a name, a number and a combined flag for each column. Lookups by
 * name, by array position and by the older numbering starting at 5 all read that one array.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JbdbTable
{
   private final JbdbConnection     _connection;
   private final String             _name;
   private final List               _columnList = new ArrayList();
   private final JbdbColumn[]       _columnArray;
   private int                      _nrIndexes;
      
   JbdbTable( JbdbConnection connection, String name )
         throws SQLException, IOException
   {
      _connection = connection;
      _name = name;
      
      _connection.sendRequestName( 'R' );
      _connection.sendRequestName( 'T' );
      _connection.sendString( getName() );
      _connection.sendEndOfRequest();
      _connection.flush();
      
      _connection.receiveCheckByte( 'R' );
      _connection.receiveCheckByte( 'T' );
      SQLException columnsException = _connection.receiveSQLException();
      if( columnsException == null )
      {
         while( _connection.receiveListPart() )
         {
            String   columnName = _connection.receiveTypedString();
            _connection.receiveCheckComma();
            int      number     = _connection.receiveTypedInt();
            _connection.receiveCheckComma();
            boolean  isCombined = _connection.receiveTypedBoolean();
            
            addColumn( columnName, number, isCombined );
         }
         
         _columnArray = new JbdbColumn[ _columnList.size() ];
         _nrIndexes = 0;
         
         // index columns first...
         Iterator iter = _columnList.iterator();
         // A column with index number n goes to slot n-1. For example, with columns a (0), b (2)
         // and c (1), c fills slot 0, b fills slot 1, and _nrIndexes becomes 2.
         while( iter.hasNext() ) {
            JbdbColumn column = (JbdbColumn) iter.next();
            int number = column.getIndexNr();
            if( number > 0 ) {
               _nrIndexes++;
               _columnArray[ number - 1 ] = column;
            }
         }

         // then add the non-index columns
         int nextPos = _nrIndexes;
         // Columns whose isIndex() is false fill the slots after the index columns, in list order,
         // so in the example a, if it reports no index, lands in slot 2.
         iter = _columnList.iterator();
         while( iter.hasNext() ) {
            JbdbColumn column = (JbdbColumn) iter.next();
            if( ! column.isIndex() ) {
               assert _columnArray[ nextPos ] == null;
               _columnArray[ nextPos++ ] = column;
            }
         }
      }
      else
      {
         // On a server error no table is built: receiveEndOfResponse() below throws the error.
         _columnArray = null;
      }
      _connection.receiveEndOfResponse();
   }
   
   
   public String getName()
   {
      return _name;
   }
   
   public JbdbColumn[]  getColumns() throws SQLException
   {
      // index columns come first, so indexes have number <= (nr of indexes)
      return _columnArray;
   }
   
   
   /**
    * Linear search by base name; an unknown name is reported through the connection's
    * throwSQLException().
    */
   public JbdbColumn getColumn( String columnName ) throws SQLException
   {
      int no = _columnArray.length;
      for( int i = 0; i < no; i++ ) {
         JbdbColumn column = _columnArray[i];
         if( column.getBaseName().equals( columnName ) )
            return column;
      }
      _connection.throwSQLException(
         "Table '" + _name + "' does not have a column named '" + columnName + "'"
      );
      return null;
   }
   
   
   
   int getNumberOfColumns() {
      return _columnArray.length;
   }
   
   
   /**
    *  JBDB1 column numbers start counting at 5.
    *
    * @return the column with the given (counts at 5 !) NUMBER
    */
   JbdbColumn getJbdb1Column( int number )
   {
      // Valid numbers run from 5 to 4 plus the column count and map to slots 0 upward; with three
      // columns, 5 to 7 are accepted and 6 returns slot 1.
      if( 5 <= number && number <= 4 + getNumberOfColumns() )
         return _columnArray[ number - 5 ];
      JbdbDatabase.apiError( "incorrect column number " + number );
      return null;
   }
   
   
   private void addColumn( String columnName, int number, boolean isCombined )
   {
      _columnList.add( new JbdbColumn( this, columnName, number, isCombined ) );
   }

   
   public int getNumberOfIndexes()
   throws SQLException
   {
      return _nrIndexes;
   }
   
   
   JbdbConnection getConnection()
   {
      return _connection;
   }
}
