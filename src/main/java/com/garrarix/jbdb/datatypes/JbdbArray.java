package com.garrarix.jbdb.datatypes;

import java.util.ArrayList;
import java.util.List;

public class JbdbArray extends JbdbValue {
	/**
	 * Kept in the order added; toASCIIString calls each element, so an SQL-NULL element is a
	 * JbdbNull, whose text is empty.
	 */
	private final List _elements = new ArrayList();

	public JbdbArray() {
	}

	public void add(JbdbValue value) {
		_elements.add(value);
	}

	/**
	 * The number of elements.
	 */
	public int getDepth() {
		return _elements.size();
	}

	public JbdbValue getElement(int index) {
		return (JbdbValue) _elements.get(index);
	}

	/**
	 * The elements' texts joined with commas; a null element leaves its place empty.
	 */
	public String toASCIIString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < _elements.size(); i++) {
			if (i > 0)
				buffer.append(',');
			buffer.append(getElement(i).toASCIIString());
		}
		return buffer.toString();
	}
}
