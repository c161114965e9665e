package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;

/**
 * JBDB reference to a column of a table.
 */
public class JbdbReference {

	/** Connection used to look up the referenced table. */
	private final JbdbConnection myConnection;

	/**
	 * Table and column of the referenced column.
	 */
	private final String _tableName;
	/**
	 * Kept as names and resolved on each call, not at construction.
	 */
	private final String _columnName;

	/**
	 * Value for REFERENCE UPDATE link mode.
	 */
	private final int _updateMode;

	/**
	 * Value for REFERENCE DELETE link mode.
	 */
	private final int _deleteMode;

	JbdbReference(JbdbConnection newMyConnection,
			String newTableName, String newColumnName,
			int newUpdateMode, int newDeleteMode) {
		myConnection = newMyConnection;
		_tableName = newTableName;
		_columnName = newColumnName;
		_updateMode = newUpdateMode;
		_deleteMode = newDeleteMode;
	}

	/**
	 * Gets the referenced column object.
	 */
	public JbdbColumn getReferenceColumn() throws SQLException {
		// The lookup runs under the connection's lock.
		return (JbdbColumn) new SQLCommand(myConnection) {
			public Object runObject() throws SQLException, IOException  {
				return myConnection.getTable(_tableName).getColumn(_columnName);
			}
		}.executeObject();
	}

	/**
	 * Gets the update mode.
	 */
	public int getUpdateMode() throws SQLException {
		// Declared to throw SQLException but only returns the stored value.
		return _updateMode;
	}

	/**
	 * Gets the delete mode.
	 */
	public int getDeleteMode() throws SQLException {
		return _deleteMode;
	}

}
