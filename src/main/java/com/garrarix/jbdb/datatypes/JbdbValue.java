package com.garrarix.jbdb.datatypes;

/**
 * A typed value received from the jbdb process. Asking a value for a kind that it is not throws
 * ClassCastException.
 */
public abstract class JbdbValue {

	public int getInteger() {
		throw notA("an integer");
	}

	public long getLong() {
		throw notA("a long");
	}

	public String getString() {
		throw notA("a string");
	}

	public boolean getBoolean() {
		throw notA("a boolean");
	}

	/**
	 * Only JbdbNull is SQL-NULL.
	 */
	public boolean isNull() {
		return false;
	}

	/**
	 * The value as text, as handed to callers of Jbdb.StatementGetValue.
	 */
	public abstract String toASCIIString();

	/**
	 * Returns the exception rather than throwing it, so each getter can write throw notA(...).
	 */
	private ClassCastException notA(String kind) {
		return new ClassCastException("value '" + toASCIIString() + "' is not " + kind);
	}
}
