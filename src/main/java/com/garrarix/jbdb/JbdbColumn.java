/*
 * Describes one column of a JbdbTable by table, base name, number and combined flag. It fetches
 * the parts of a combined column and the column's reference over the table's connection. Each
 * fetch sends two request letters, the table name and the column number, then checks that the
 * reply echoes the same letters. It then reads an error slot, the payload and the end-of-response
 * marker. The exchange runs inside an SQLCommand, and the result of executeObject is cast to the
 * expected type. Index columns are recognised by a base name starting with _index.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JbdbColumn {
	private final JbdbTable _table;
	private final String _name;
	private final int _number;
	private final boolean _isCombined;

	JbdbColumn(JbdbTable inTable, String inName, int inNumber, boolean isCombined) {
		this._table = inTable;
		this._name = inName;
		this._number = inNumber;
		this._isCombined = isCombined;
		try {
			// An index column must be combined; this is checked only with -ea. isIndex declares
			// SQLException, hence the catch, although here it only tests the name.
			assert !isIndex() || isCombined();
		}
		catch(SQLException sqlException) {
			assert false;
		}
	}

	public String getBaseName() {
		return _name;
	}

	public JbdbTable getTable() {
		return _table;
	}

	public boolean isCombined() throws SQLException {
		return _isCombined;
	}

	public boolean isIndex() throws SQLException {
		return _name.startsWith("_index");
	}

	public boolean isPrimaryIndex() throws SQLException {
		return _name.equals("_index1");
	}

	public JbdbColumn[] getChildren() throws SQLException {
		if( !isCombined()) {
			// A plain column counts as its own single part, so the caller gets a one-element
			// array, never an empty one.
			return new JbdbColumn[]{this};
		}
		else {
			final JbdbConnection connection = _table.getConnection();
			return (JbdbColumn[])new SQLCommand(connection) {
				@Override
				public Object runObject() throws SQLException, IOException {
					connection.sendRequestName('R');
					connection.sendRequestName('C');
					connection.sendString(_table.getName());
					connection.sendComma();
					connection.sendInt(_number);
					connection.sendEndOfRequest();
					connection.flush();
					connection.receiveCheckByte('R');
					connection.receiveCheckByte('C');
					List<JbdbColumn> resultList = new ArrayList<JbdbColumn>();
					SQLException sqlException = connection.receiveSQLException();
					if(sqlException == null) {
						// Parts are read only when the error slot is empty. Either way, the
						// end-of-response marker is read before returning.
						while(connection.receiveListPart()) {
							final String name = connection.receiveTypedString();
							// Each part is resolved by name through _table.getColumn, so the array
							// holds columns of the same table.
							resultList.add(_table.getColumn(name));
						}
					}
					connection.receiveEndOfResponse();
					JbdbColumn[] resultArray = new JbdbColumn[resultList.size()];
					resultList.toArray(resultArray);
					return resultArray;
				}
			}.executeObject();
		}
	}

	public JbdbReference getReference() throws SQLException {
		final JbdbConnection connection = _table.getConnection();
		return (JbdbReference)new SQLCommand(connection) {
			@Override
			public Object runObject() throws SQLException, IOException {
				connection.sendRequestName('R');
				connection.sendRequestName('R');
				connection.sendString(_table.getName());
				connection.sendComma();
				connection.sendInt(_number);
				connection.sendEndOfRequest();
				connection.flush();
				connection.receiveCheckByte('R');
				connection.receiveCheckByte('R');
				JbdbReference reference = null;
				SQLException sqlException = connection.receiveSQLException();
				// An error in the slot or an empty optional both leave the reference null.
				if(sqlException == null && connection.receiveOptional()) {
					String referenceTable = connection.receiveTypedString();
					connection.receiveCheckComma();
					String referenceColumn = connection.receiveTypedString();
					connection.receiveCheckComma();
					int updateMode = connection.receiveTypedInt();
					connection.receiveCheckComma();
					int deleteMode = connection.receiveTypedInt();
					reference = new JbdbReference(connection, referenceTable, referenceColumn, updateMode, deleteMode);
				}
				connection.receiveEndOfResponse();
				return reference;
			}
		}.executeObject();
	}

	int getIndexNr() throws SQLException {
		if(!isIndex()) {
			return 0;
		}
		// The digits after _index become the number, so "_index1" gives 1 and "_index12" gives 12.
		// A name of just "_index" makes parseInt throw NumberFormatException.
		return Integer.parseInt(_name.substring("_index".length()));
	}

	String getFullName() {
		// Table "orders" and base name "key" give "orders.key", the form Jbdb's rdi methods take
		// and assert against.
		return getTable().getName() + "." + getBaseName();
	}
}
