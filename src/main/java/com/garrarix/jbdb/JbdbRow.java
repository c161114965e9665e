/*
 * Holds one row's column values in the order they were added and serves them by zero-based index.
 * Bad column or array indexes, and element access on a non-array column, go through
 * JbdbDatabase.apiError, which logs and throws.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbArray;
import com.garrarix.jbdb.datatypes.JbdbValue;

import java.util.ArrayList;
import java.util.List;

/**
 * JBDB row, which is a list of column values.
 */
class JbdbRow {
	private final List _columns = new ArrayList();

	public JbdbRow() {
	}

	public String getColumnAsString(int columnIndex) {
		JbdbValue value = getColumn(columnIndex);
		// An SQL-NULL value comes back as a Java null rather than as text.
		return (value.isNull() ? null : value.toASCIIString());
	}

	public JbdbValue getColumn(int columnIndex) {
		// Valid indexes run from 0 to size minus 1, so with two columns, index 2 is rejected.
		if (columnIndex < 0 || columnIndex >= _columns.size())
			JbdbDatabase.apiError("incorrect column number");
		return (JbdbValue) _columns.get(columnIndex);
	}

	public void add(JbdbValue value) {
		_columns.add(value);
	}

	public String getColumnElementAsString(int columnIndex, int elementIndex) {
		JbdbValue value = getColumnElement(columnIndex, elementIndex);
		return (value.isNull() ? null : value.toASCIIString());
	}

	public JbdbValue getColumnElement(int columnIndex, int elementIndex) {
		if (columnIndex < 0 || columnIndex >= _columns.size())
			JbdbDatabase.apiError("incorrect column number");
		JbdbValue columnValue = (JbdbValue) _columns.get(columnIndex);
		if (!(columnValue instanceof JbdbArray))
			JbdbDatabase.apiError("not an array column");
		JbdbArray array = (JbdbArray) columnValue;
		// Element indexes run from 0 to the array's depth minus 1.
		if (elementIndex < 0 || elementIndex >= array.getDepth())
			JbdbDatabase.apiError("incorrect array index");
		return array.getElement(elementIndex);
	}
}
