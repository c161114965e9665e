package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * JBDB session on a connection, holding its statements.
 */
class JbdbSession implements SQLCommand.EntryPoint {

	/** Parent connection that this session belongs to. */
	private final JbdbConnection _connection;

	/**
	 * Database-wide id, distinct from the server-side session number.
	 */
	private final int _id;

	/**
	 * Server session number; -1 if creating the session failed.
	 */
	private final int _nr;

	/**
	 * Not synchronized; access relies on callers holding the connection lock through SQLCommand.
	 */
	private final Map _statements = new HashMap();

    public final void printObjectTree() {
        Iterator iter = _statements.keySet().iterator();
        SortedSet ss = new TreeSet();
        while (iter.hasNext())
            ss.add(iter.next());
        iter = ss.iterator();
        while (iter.hasNext()) {
            Integer id = (Integer) iter.next();
            JbdbStatement stmt = (JbdbStatement) _statements.get(id);
            System.out.println("      stmt id: " + stmt.getId());
        }
    }

	/**
	 * Opens a session on the connection and stores the session number that
	 * comes back; an error that the server reports is thrown.
	 */
	public JbdbSession(int newId, JbdbConnection newConnection, final String sessionName, final String sessionOptions)
			throws SQLException, IOException {
		_id = newId;
		_connection = newConnection;

		// Request 'S' is the session name, a comma, then the options; the reply must echo 'S'.
		_connection.sendRequestName('S');
		_connection.sendString(sessionName);
		_connection.sendComma();
		_connection.sendString(sessionOptions);
		_connection.sendEndOfRequest();
		_connection.flush();

		_connection.receiveCheckByte('S');
		// On an error the number is -1 and receiveEndOfResponse throws the error.
		SQLException e = _connection.receiveSQLException();
		if (e == null)
			_nr = _connection.receiveTypedInt();
		else
			_nr = -1;
		_connection.receiveEndOfResponse();
	}

	/**
	 * Stops the session: destroys its statements, unlinks it and ends it on the server.
	 */
	public void stop() throws SQLException, IOException {
		/* Copy the statement list first, since destroying a statement
		   may change it. */
		Object[] stmts = _statements.values().toArray();
		// A statement that fails to destroy is skipped, so stopping always goes on to end the
		// session.
		for (int i = 0; i < stmts.length; i++) {
			JbdbStatement stmt = (JbdbStatement) stmts[i];
			try {
				stmt.destroy();
			} catch (Exception e) { // ignore errors while destroying statements
			}
		}

		// Unlinked locally before the server request, so the id is gone even if the request fails.
		JbdbDatabase.getSingleton().unlinkJbdbObject(this.getId());
		_connection.unlinkSession(this.getId());

		_connection.sendRequestName('$');
		_connection.sendInt(this.getNr());
		_connection.sendEndOfRequest();
		_connection.flush();

		_connection.receiveCheckByte('$');
		// An error from the server is thrown by receiveEndOfResponse, after the session is unlinked.
		_connection.receiveSQLException();
		_connection.receiveEndOfResponse();
	}

	public int createStatement() throws SQLException {
		// The id comes from the database-wide counter, so it never collides with connection or
		// other statement ids.
		int statementId = JbdbDatabase.getSingleton().getNextId();
		final JbdbStatement newStmt = new JbdbStatement(this, statementId);
		// Registered both in this session and in the database; both entries must be removed when
		// the statement goes away.
		this._statements.put(new Integer(statementId), newStmt);
		JbdbDatabase.getSingleton().addJbdbObject(statementId, newStmt);

		return statementId;
	}

	public void unlinkStatement(int stmtId) {
		_statements.remove(new Integer(stmtId));
	}

	public JbdbConnection getConnection() {
		return _connection;
	}

	/**
	 * Sessions lock their connection, so all work on one connection is serialized.
	 */
	public Object getSynchronizationObject() {
		return getConnection();
	}

	public int getId() {
		return _id;
	}

	public int getNr() {
		return _nr;
	}

	/**
	 * Return a description of this session for messages.
	 */
	public String getEntryPointDescription() {
		return "session id " + _id;
	}

}
