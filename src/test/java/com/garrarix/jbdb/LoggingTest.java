/*
 * Checks that a line the jbdb process writes to stderr reaches the JbdbLogger set through Jbdb2,
 * prefixed with "CONN_ID '<id>', ". It also checks that setting the logger to null stops any
 * further lines from arriving.
 */
package com.garrarix.jbdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggingTest {
	/**
	 * An instance field, so each test run starts with an empty list.
	 */
	private final List<String> _lines = Collections.synchronizedList(new ArrayList<String>());

	private class ListLogger implements JbdbLogger {
		public void logConnectionLine(int connectionId, String str) { _lines.add(str); }
		public void logLine(String str) { _lines.add(str); }
		public void logError(String str) { _lines.add(str); }
	}

	/** Fails one statement on a new connection, then closes it and waits for its stderr. */
	private int failOnce() throws SQLException {
		int connection = Jbdb2.createConnection("logging test");
		int statement = Jbdb2.createStatement(Jbdb2.connectionCreateSession(connection, "log", ""));
		assertThrows(SQLException.class, () -> Jbdb2.statementPrepare(statement, "select * from missing"));
		Jbdb2.connectionClose(connection);
		// Waiting after the close makes sure the failed prepare's stderr line has been passed on
		// before the test counts the lines.
		JbdbConnection.waitForGobblersForTest();
		return connection;
	}

	@Test
	void processStderrReachesTheLoggerWithTheConnectionId() throws Exception {
		Jbdb2.setJbdbHome("stubs");
		Jbdb2.setLogger(new ListLogger());
		int connection = failOnce();
		assertEquals(1, _lines.size(), _lines.toString());
		assertTrue(_lines.get(0).startsWith("CONN_ID '" + connection + "', Table \"missing\" not found"), _lines.get(0));

		// With no logger set, the second failure adds nothing, so the count stays at one.
		Jbdb2.setLogger(null);
		failOnce();
		assertEquals(1, _lines.size());
	}
}
