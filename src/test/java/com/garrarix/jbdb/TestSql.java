package com.garrarix.jbdb;

import java.sql.SQLException;

/**
 * Sets up the tests' tables through Jbdb2, on any session.
 */
final class TestSql {
	private TestSql() { }

	/**
	 * A failure surfaces as SQLException, failing the calling test or setup.
	 */
	static void run(int session, String sql) throws SQLException {
		int statement = Jbdb2.createStatement(session);
		Jbdb2.statementPrepare(statement, sql);
		Jbdb2.statementExecute(statement, 0);
		Jbdb2.statementClose(statement);
	}
}
