/*
 * Immutable int value: only getInteger answers, and its text is the plain decimal.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbInteger extends JbdbValue {
	private final int _value;

	public JbdbInteger(int value) {
		_value = value;
	}

	public int getInteger() {
		return _value;
	}

	public String toASCIIString() {
		return Integer.toString(_value);
	}
}
