/*
 * Unchecked exception for incorrect use of the internal API. Its message puts a fixed prefix
 * before the reason, and adds a description there when setDescription has supplied one.
 */
package com.garrarix.jbdb;

class JbdbAPIException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String _description = null;

	public JbdbAPIException(String reason) {
		this(reason, null);
	}

	public JbdbAPIException(String reason, Throwable cause) {
		super(reason, cause);
	}

	@Override
	public String getMessage() {
		return "Incorrect use of internal Jbdb API: " 
			+ (_description == null ? "" : _description + ": ")
			+ super.getMessage();
	}

	public void setDescription(String description) {
		_description = description;
	}
}
