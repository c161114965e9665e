package com.garrarix.jbdb.datatypes;

/**
 * A typed value received from the jbdb process. Asking a value for a kind that it is not throws
 * ClassCastException.
 */
public abstract class JbdbValue {

	public int getInteger() {
		throw notA("integer");
	}

	public long getLong() {
		throw notA("long");
	}

	public String getString() {
		throw notA("string");
	}

	public boolean getBoolean() {
		throw notA("boolean");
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

	private ClassCastException notA(String kind) {
		return new ClassCastException("value '" + toASCIIString() + "' is not a " + kind);
	}
}
