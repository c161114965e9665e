package com.garrarix.jbdb.datatypes;

import java.math.BigDecimal;

public class JbdbReal extends JbdbValue {
	private final double _value;

	public JbdbReal(double value) {
		_value = value;
	}

	/**
	 * Plain decimal without exponent, e.g. 1.0E10 gives "10000000000"; NaN and infinities, which
	 * have no decimal form, keep Java's text.
	 */
	public String toASCIIString() {
		if (Double.isNaN(_value) || Double.isInfinite(_value))
			return Double.toString(_value);
		// valueOf uses Double.toString's shortest digits, so 0.1 stays "0.1"; stripping turns 2.0
		// into "2".
		return BigDecimal.valueOf(_value).stripTrailingZeros().toPlainString();
	}
}
