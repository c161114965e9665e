package com.garrarix.jbdb.datatypes;

/**
 * An interval counted in seconds or in days; its text is the count.
 */
public class JbdbInterval extends JbdbValue {
	/**
	 * The unit is not kept: 2 days and 2 seconds both give the text "2".
	 */
	private final long _count;

	private JbdbInterval(long count) {
		_count = count;
	}

	public static JbdbInterval createSeconds(long seconds) {
		return new JbdbInterval(seconds);
	}

	public static JbdbInterval createDays(int days) {
		return new JbdbInterval(days);
	}

	public String toASCIIString() {
		return Long.toString(_count);
	}
}
