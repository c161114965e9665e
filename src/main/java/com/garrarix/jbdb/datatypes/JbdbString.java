/*
 * Text value whose getString and toASCIIString both return the stored string, null included.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbString extends JbdbValue {
	private final String _value;

	public JbdbString(String value) {
		_value = value;
	}

	public String getString() {
		return _value;
	}

	public String toASCIIString() {
		return _value;
	}
}
