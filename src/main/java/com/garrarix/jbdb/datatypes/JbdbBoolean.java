/*
 * Boolean value with exactly two shared instances, TRUE and FALSE, since the constructor is
 * private; its text is "true" or "false".
 */
package com.garrarix.jbdb.datatypes;

public final class JbdbBoolean extends JbdbValue {
	public static final JbdbBoolean TRUE = new JbdbBoolean(true);
	public static final JbdbBoolean FALSE = new JbdbBoolean(false);

	private final boolean _value;

	private JbdbBoolean(boolean value) {
		_value = value;
	}

	public boolean getBoolean() {
		return _value;
	}

	public String toASCIIString() {
		return String.valueOf(_value);
	}
}
