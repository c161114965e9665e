/*
 * Second static front end over the same JbdbDatabase singleton as Jbdb. Callers here hold explicit
 * connection, session and statement handles instead of Jbdb's single stored connection. Methods
 * that declare SQLException let it reach the caller rather than storing it. createStatement
 * instead turns a failure into -1 and drops the exception. Because both front ends share one
 * singleton, the logger and home directory set here also apply to Jbdb calls.
 */
package com.garrarix.jbdb;

import java.sql.SQLException;

public final class Jbdb2 {
	/**
	 * Private constructor so the class is used only through its static methods.
	 */
	private Jbdb2() { }
	
	public static void printAllObjects() {
		getDatabase().printAllObjects();
	}

	public static void printObjectTree() {
		getDatabase().printObjectTree();
	}

	public static int createConnection(String connectionString) throws SQLException {
		// Returns the int handle that connectionClose, connectionCreateSession, createStatement
		// and connectionGetTable take.
		return getDatabase().createConnection(connectionString);
	}

	public static void connectionClose(int connection) throws SQLException {
		getDatabase().connectionClose(connection);
	}

	public static int connectionCreateSession(int connection, String sessionName, String sessionOptions) throws SQLException {
		return getDatabase().createSession(connection, sessionName, sessionOptions);
	}

	public static void sessionStop(int session) throws SQLException {
		getDatabase().stopSession(session);
	}

	public static String getPortingSetVersion() throws SQLException {
		return getDatabase().getPortingSetVersion();
	}

	public static String connectionGetApplicationUserName(int connection) {
		// This and the next two getters declare no SQLException. They read from the object that
		// getConnection returns for the handle.
		return getDatabase().getConnection(connection).getApplicationUserName();
	}

	public static String connectionGetPackageCombination(int connection) {
		return getDatabase().getConnection(connection).getPackageCombination();
	}

	public static char connectionGetLanguage(int connection) {
		return getDatabase().getConnection(connection).getLanguage();
	}

	public static int createStatement(int connection) {
		try {
			return getDatabase().createStatement(connection);
		}
		catch(SQLException sqlException) {
			// The cause is discarded, so a caller sees only -1 and gets no exception or stored
			// reason.
			return -1;
		}
	}

	public static void statementClose(int statement) throws SQLException {
		getDatabase().destroyStatement(statement);
	}

	/**
	 * The time-out is given in milliseconds and set in whole seconds, rounded up, as Jbdb's
	 * StatementSetQueryTimeout sets it.
	 */
	public static void statementSetQueryTimeout(int statement, int timeoutMilliSec) throws SQLException {
		// Rounds up to whole seconds. 1500 ms gives 2, 1000 gives 1 and 0 gives 0. Integer
		// division truncates toward zero, so -1000 gives 0. Values within 999 of Integer.MAX_VALUE
		// overflow to a negative sum.
		getDatabase().setQueryTimeOut(statement, (timeoutMilliSec + 999) / 1000);
	}

	public static void statementPrepare(int statement, String sqlStatement) throws SQLException {
		// Takes no session, unlike Jbdb.StatementPrepare, and goes through prepareStatement rather
		// than prepareJbdb1Statement.
		getDatabase().prepareStatement(statement, sqlStatement);
	}

	/**
	 * The second argument is the row limit that the statement sends with the execute, as from
	 * Jbdb's StatementExecute; a negative one sends none. The time-out is set with
	 * statementSetQueryTimeout.
	 */
	public static void statementExecute(int statement, int maxRows) throws SQLException {
		getDatabase().executeStatement(statement, maxRows);
	}

	public static void statementBreak(int statement) throws SQLException {
		getDatabase().breakStatement(statement);
	}

	public static int statementNumParameters(int statement) throws SQLException {
		return getDatabase().statementGetNumParameters(statement);
	}

	public static int statementGetParameterType(int statement, int parameterIndex) throws SQLException {
		return getDatabase().statementGetParameterType(statement, parameterIndex);
	}

	public static void statementBindParameter(int statement, int parameterIndex, String string)
	throws SQLException {
		getDatabase().statementBindParameter(statement, parameterIndex, string);
	}

	public static int statementNumResultCols(int statement) throws SQLException {
		return getDatabase().statementGetNumResultCols(statement);
	}

	public static int statementGetColumnDepth(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().statementGetColumnDepth(statement, resultColumnNumber);
	}

	public static String statementGetColumnName(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().statementGetColumnName(statement, resultColumnNumber);
	}

	public static int statementGetColumnType(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().statementGetColumnType(statement, resultColumnNumber);
	}

	public static int statementGetColumnLength(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().statementGetColumnLength(statement, resultColumnNumber);
	}

	public static int statementGetColumnNullable(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().statementGetColumnNullable(statement, resultColumnNumber);
	}

	public static boolean statementFetch(int statement) throws SQLException {
		// True when a row was fetched, false when there are no more rows.
		return getDatabase().fetchOnStatement(statement);
	}

	public static String statementGetValue(int statement, int resultColumnNumber) throws SQLException {
		return getDatabase().getColumnValue(statement, resultColumnNumber);
	}

	public static String statementGetArrayValue(int statement, int resultColumnNumber, int arrayIndex)
	throws SQLException {
		return getDatabase().getColumnArrayValue(statement, resultColumnNumber, arrayIndex);
	}

	public static JbdbTable connectionGetTable(int connection, String tableName)
	throws SQLException {
		// Returns the table object whose JbdbColumn entries back Jbdb's rdi methods.
		return getDatabase().connectionGetTable(connection, tableName);
	}

	private static JbdbDatabase getDatabase() {
		return JbdbDatabase.getSingleton();
	}

	public static void setLogger(JbdbLogger newLogger) {
		// The logger is set on the shared singleton, so calls made through Jbdb use it too.
		getDatabase().setLogger(newLogger);
	}

	public static void setJbdbHome(String homeDirectoryPath) {
		getDatabase().setJbdbHome(homeDirectoryPath);
	}
}
