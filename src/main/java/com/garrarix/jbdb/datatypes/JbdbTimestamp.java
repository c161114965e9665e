package com.garrarix.jbdb.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The milliseconds count the stored wall-clock time as if it were UTC, so the text shows that
 * same time on any machine.
 */
public class JbdbTimestamp extends JbdbValue {
	private final long _milliSeconds;

	public JbdbTimestamp(long milliSeconds) {
		_milliSeconds = milliSeconds;
	}

	/**
	 * yyyy-mm-dd hh:mm:ss
	 */
	public String toASCIIString() {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// UTC adds no offset, so the stored wall-clock time prints unchanged, e.g. 0 gives
		// "1970-01-01 00:00:00".
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(_milliSeconds));
	}
}
