/*
 * Calendar date kept as three unchecked ints and printed zero-padded by toASCIIString; a year
 * above 9999 prints wider than four digits.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbDate extends JbdbValue {
	private final int _year;
	private final int _month;
	private final int _day;

	public JbdbDate(int year, int month, int day) {
		_year = year;
		_month = month;
		_day = day;
	}

	/**
	 * yyyy-mm-dd
	 */
	public String toASCIIString() {
		return String.format("%04d-%02d-%02d", _year, _month, _day);
	}
}
