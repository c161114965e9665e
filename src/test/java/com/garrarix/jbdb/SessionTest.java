/*
 * Checks session and connection lifetimes through both facades. Session numbers grow with each
 * start. A stopped session or closed connection makes later calls on it throw JbdbAPIException.
 * Jbdb2's printObjectTree and printAllObjects list exactly what is still open: an indented tree of
 * connections, sessions and statements, then a flat list of ids and kinds.
 */
package com.garrarix.jbdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionTest {

	@BeforeAll
	static void connect() {
		assertTrue(Jbdb.bdbinitapi("stubs"), Jbdb.GetReason());
	}

	@Test
	void sessionsStartAndStop() throws Exception {
		int first = Jbdb.bdbstartsession("first");
		int second = Jbdb.bdbstartsessionwithoptions("second", "options");
		// Numbers are non-negative and grow with each start, so the second session's number is
		// above the first's.
		assertTrue(first >= 0 && second > first);
		TestSql.run(second, "create table t (id int)");
		assertTrue(Jbdb.bdbstopsession(first));
		// Stopping a session a second time throws rather than returning false.
		assertThrows(JbdbAPIException.class, () -> Jbdb.bdbstopsession(first));

		int connection = Jbdb2.createConnection("session test");
		int session = Jbdb2.connectionCreateSession(connection, "third", "");
		TestSql.run(session, "create table t (id int)");
		Jbdb2.sessionStop(session);
		// A stopped session accepts no new statements.
		assertThrows(JbdbAPIException.class, () -> Jbdb2.createStatement(session));
	}

	/**
	 * Captures both printouts by swapping System.out, and restores it in finally even if a print
	 * throws.
	 */
	private static String dump() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Jbdb2.printObjectTree();
			Jbdb2.printAllObjects();
		}
		finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void closeStopsTheSessionsAndDumpsListWhatIsOpen() throws Exception {
		int connection = Jbdb2.createConnection("dump test");
		int session = Jbdb2.connectionCreateSession(connection, "dump", "");
		int first = Jbdb2.createStatement(session);
		int second = Jbdb2.createStatement(session);
		String dump = dump();
		// Each tree level indents two more spaces, and "All objects:" starts the flat list, in
		// which each line is an id and its kind.
		assertTrue(dump.contains("  connection id: " + connection + "\n    session id: " + session + "\n"
				+ "      stmt id: " + first + "\n      stmt id: " + second + "\nAll objects:\n"), dump);
		assertTrue(dump.endsWith("  " + session + "  session\n  " + first + "  statement\n  "
				+ second + "  statement\n"), dump);

		// Closing the connection takes its sessions and statements with it: the connection leaves
		// the tree, its statements can no longer be closed, and a second close throws.
		Jbdb2.connectionClose(connection);
		assertFalse(dump().contains("connection id: " + connection + "\n"));
		assertThrows(JbdbAPIException.class, () -> Jbdb2.statementClose(first));
		assertThrows(JbdbAPIException.class, () -> Jbdb2.connectionClose(connection));
	}
}
