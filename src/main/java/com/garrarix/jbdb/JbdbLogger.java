/*
 * Logging callbacks for connection-tagged lines, plain lines and errors.
 */
package com.garrarix.jbdb;

/**
 * Logger interface.
 */
public interface JbdbLogger {

	public void logConnectionLine(int connectionId, String str);

	public void logLine(String str);

	public void logError(String str);

}
