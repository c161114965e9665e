package com.garrarix.jbdb.datatypes;

public class JbdbRaw extends JbdbValue {
	private final byte[] _bytes;

	public JbdbRaw(byte[] bytes) {
		_bytes = bytes;
	}

	/**
	 * Two hex digits a byte, e.g. { 0x0a, 0xff } gives "0aff".
	 */
	public String toASCIIString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < _bytes.length; i++) {
			// The mask drops the sign bits a negative byte brings, so 0xff gives "f", not a
			// negative digit.
			buffer.append(Character.forDigit((_bytes[i] >> 4) & 0xf, 16));
			buffer.append(Character.forDigit(_bytes[i] & 0xf, 16));
		}
		return buffer.toString();
	}
}
