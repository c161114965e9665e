/*
 * Singleton SQL-NULL: the private constructor leaves INSTANCE as the only object, and isNull
 * answers true.
 */
package com.garrarix.jbdb.datatypes;

/**
 * SQL-NULL; its text is empty.
 */
public final class JbdbNull extends JbdbValue {
	public static final JbdbNull INSTANCE = new JbdbNull();

	private JbdbNull() {
	}

	public boolean isNull() {
		return true;
	}

	public String toASCIIString() {
		return "";
	}
}
