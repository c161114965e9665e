/*
 * Immutable long value: only getLong answers, and its text is the plain decimal.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbLong extends JbdbValue {
	private final long _value;

	public JbdbLong(long value) {
		_value = value;
	}

	public long getLong() {
		return _value;
	}

	public String toASCIIString() {
		return Long.toString(_value);
	}
}
