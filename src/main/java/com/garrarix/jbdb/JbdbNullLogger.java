/*
 * Logger that discards every message; JbdbDatabase.setLogger installs it when given null.
 */
package com.garrarix.jbdb;

/**
 * Null logger.
 */
class JbdbNullLogger implements JbdbLogger {

	public void logConnectionLine(int connectionId, String str) { }

	public void logError(String str) { }

	public void logLine(String str) { }

}
