package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Main class of the JBDB library. Keeps track of connections, sessions and
 * statements and runs the requests on them as SQL commands.
 */
public class JbdbDatabase implements SQLCommand.EntryPoint {

	/**
	 * This is a singleton class.
	 */
	private static volatile JbdbDatabase _Singleton = null;

	/**
	 * Logger used when a null logger is set.
	 */
	private static final JbdbLogger NULL_LOGGER = new JbdbNullLogger();

	/**
	 * Database-wide logger.
	 */
	private JbdbLogger _logger = new JbdbStdLogger();
	public JbdbLogger getLogger()                 { return _logger; }
	/**
	 * A null logger is replaced by a no-op logger, so callers can log through getLogger() without
	 * a null check.
	 */
	public void setLogger(JbdbLogger newLogger)   { _logger = (newLogger == null) ? NULL_LOGGER : newLogger; }

	/**
	 * Get singleton instance of JBDB manager.
	 *
	 * @return this jbdbDatabase object
	 */
	public static JbdbDatabase getSingleton() {
		// Fast path without locking once the instance exists; the field is volatile, so an instance
		// seen here is fully built.
		if (_Singleton != null)
			return _Singleton;
		// The check is repeated under the class lock so that two first callers create only one
		// instance.
		synchronized (JbdbDatabase.class) {
			if (_Singleton == null)
				initialize(new OSProcessFactory());
			return _Singleton;
		}
	}	/* end of getSingleton() */

	/**
	 * Forced initialization of this class with a JBDB process factory.
	 */
	public static synchronized void initialize(JbdbProcessFactory foreignProcessFactory) {
		// Replaces any existing instance under the class lock that getSingleton() takes; objects
		// registered in the old instance are no longer reachable through getSingleton().
		_Singleton = new JbdbDatabase(foreignProcessFactory);
	}

	/**
	 * Object to create connections.
	 */
	private final JbdbProcessFactory _processFactory;

	/**
	 * Increasing number used for JBDB identification.
	 */
	private int _nextId = 0;

	/**
	 * Get an id -- used for connection ID's and JBDB statement ID's.
	 */
	public int getNextId() {
		// Locks on the class rather than on this instance, so ids stay unique even when several
		// instances exist after repeated initialize() calls.
		synchronized (JbdbDatabase.class) {
			// Post-increment: the first id handed out is 0; connections, sessions and statements
			// all draw from this one counter, so an id is never shared between kinds.
			return _nextId++;
		}
	}	/* end of getNextId() */

	/**
	 * Registered connections keyed by Integer id; only createConnection() adds and only
	 * connectionClose() removes.
	 */
	private final Map _connections = Collections.synchronizedMap(new HashMap());

	/**
	 * Sessions and statements keyed by Integer id, shared across all connections; getSession() and
	 * getStatement() cast whatever is stored under an id.
	 */
	private final Map _jbdbObjects = Collections.synchronizedMap(new HashMap());

	/**
	 * A second add with the same id replaces the earlier object.
	 */
	public final void addJbdbObject(int id, Object jbdbObject) {
		_jbdbObjects.put(new Integer(id), jbdbObject);
	}	/* end of addJbdbObject() */

	/**
	 * Removing an id that is not registered does nothing.
	 */
	public final void unlinkJbdbObject(int id) {
		_jbdbObjects.remove(new Integer(id));
	}	/* end of unlinkJbdbObject() */

	public final void unlinkJbdbObject(Integer id) {
		_jbdbObjects.remove(id);
	}	/* end of unlinkJbdbObject() */

	/**
	 * Creates a JBDB manager that uses the given process factory.
	 */
	public JbdbDatabase(JbdbProcessFactory foreignProcessFactory) {
		_processFactory = foreignProcessFactory;
	}

	/**
	 * Determine the process/package combination string from a database connection.
	 */
	public String getJbdb1ProcessPackageCombination(final JbdbConnection jbdb1Connection)
			throws SQLException {

		// Runs through SQLCommand with this database as the entry point, so the call synchronizes
		// on this object.
		return new SQLCommand(this) {
			public String runString() throws SQLException, IOException {
				return jbdb1Connection.getPackageCombination();
			}
		}.executeString();

	}	/* end of getJbdb1ProcessPackageCombination(JbdbConnection) */


	/**
	 * Create a session with the given name and options on the given connection.
	 */
	public int createJbdb1Session(final JbdbConnection jbdb1Connection, final String sessionName, final String sessionOptions)
			throws SQLException {

		return new SQLCommand(this) {
			public int runInt() throws SQLException, IOException {
				return JbdbDatabase.this.createSession(jbdb1Connection, sessionName, sessionOptions);
			}
		}.executeInt();

	}	/* end of createJbdb1Session(JbdbConnection, String, String) */

	/**
	 * Creates a statement bound directly to the connection, with no session; it is registered only
	 * here, not in any session's statement map.
	 */
	public int createJBDB1Statement(final JbdbConnection jbdb1Connection) throws SQLException {
		return new SQLCommand(this) {
			public int runInt() throws SQLException, IOException {
				int statementId = JbdbDatabase.this.getNextId();
				JbdbDatabase.this.addJbdbObject(statementId, new JbdbStatement(jbdb1Connection, statementId));
				return statementId;
			}
		}.executeInt();
	}	/* end of createJBDB1Statement(JbdbConnection) */


	/**
	 * Create and initialize a new connection, which is closed at JVM shutdown.
	 */
	public JbdbConnection createJbdb1Connection() throws SQLException {
		// Registers the connection under a fresh id before it is initialized with a connection
		// string.
		final JbdbConnection jbdb1Connection = createConnection();

		// Initialize the connection with an empty connection string.
		jbdb1Connection.init("");

		// Ensure that the connection will be closed at JVM shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			// One shutdown hook is added per connection and never removed, so a connection closed
			// earlier is exited again at JVM shutdown.
			public void run() {
			    try {
					// Locks the connection so that exit() does not interleave with a command still
					// running on it.
					synchronized (jbdb1Connection) {
						jbdb1Connection.exit();
					}
				}
				catch (Exception myException) {
					// Don't throw at shutdown, but report the error.
					_logger.logError("Could not stop process at JVM shutdown.");
					// Also written to stderr because the logger may be a no-op logger or may
					// already be unusable during shutdown.
					System.err.println("Could not stop process at JVM shutdown.");
					myException.printStackTrace();
				}
			}
		});
		return jbdb1Connection;
	}	/* end of createJbdb1Connection() */


	/**
	 * Get the language of the connection process.
	 */
	public int getJbdb1ProcessLanguage(final JbdbConnection jbdb1Connection)
			throws SQLException {

		return new SQLCommand(this) {
			public int runInt() throws SQLException, IOException {
				return jbdb1Connection.getLanguage();
			}
		}.executeInt();

	}	/* end of getJbdb1ProcessLanguage(JbdbConnection) */


	/**
	 * Get a table from the database via the given connection.
	 */
	public JbdbTable getJbdb1Table(final JbdbConnection jbdb1Connection, final String tableName)
			throws SQLException {

		return (JbdbTable) new SQLCommand(this) {
			public Object runObject() throws SQLException, IOException {
				return jbdb1Connection.getTable(tableName);
			}
		}.executeObject();

	}	/* end of getJbdb1Table(JbdbConnection, String) */

	/**
	 * Public variant that takes a connection id; fails with an API error if the id is not
	 * registered.
	 */
	public int createSession(int connectionId, final String sessionName, final String sessionOptions)
            throws SQLException {
        final JbdbConnection connection = getConnection(connectionId);
        // Synchronizes on the connection rather than on the whole database, so work on other
        // connections is not blocked.
        return new SQLCommand(connection) {
            public int runInt() throws SQLException, IOException {
                return JbdbDatabase.this.createSession(connection, sessionName, sessionOptions);
            }
        }.executeInt();
    }	/* end of createSession(int, String, String) */

    // Like createSession, but takes direct access to the JbdbConnection object.
    private int createSession(JbdbConnection connection, String sessionName, String sessionOptions)
            throws SQLException, IOException {
        // Delegates to the connection, which chooses the session id and registers the session.
        return connection.createSession(sessionName, sessionOptions);
    }	/* end of createSession() */

    /**
     * The cast fails with ClassCastException if the id belongs to a statement.
     */
    private JbdbSession getSession(int sessionId) {
        JbdbSession jbdb1Session = (JbdbSession) _jbdbObjects.get(new Integer(sessionId));
        if (jbdb1Session == null) {
            // apiError always throws, so the return below is reached only with a non-null session.
            apiError("session id " + sessionId + ": session does not exist");
        }
        return jbdb1Session;
	}

    public void stopSession(int sessionId) throws SQLException {
        final JbdbSession jbdb1Session = getSession(sessionId);
        new SQLCommand(jbdb1Session) {
            public void run() throws SQLException, IOException {
                jbdb1Session.stop();
            }
        }.execute();
    }

    public int createStatement(int sessionId) throws SQLException {
        final JbdbSession jbdb1Session = getSession(sessionId);
        return new SQLCommand(jbdb1Session) {
            public int runInt() throws SQLException, IOException {
                return jbdb1Session.createStatement();
            }
        }.executeInt();
    }	/* end of createStatement(int) */

	/**
	 * The cast fails with ClassCastException if the id belongs to a session rather than a
	 * statement.
	 */
	private JbdbStatement getStatement(int statementId) {
		JbdbStatement jbdb1Statement = (JbdbStatement) _jbdbObjects.get(new Integer(statementId));
		if (jbdb1Statement == null)
			apiError("statement does not exist", statementId);
		return jbdb1Statement;
	}	/* end of getStatement(int) */


	/**
	 * Prepare a statement with the given SQL text, after attaching it to the given session.
	 */
	public void prepareJbdb1Statement(int statementId, final String statementText, final int sessionId)
			throws SQLException {

		// Looked up before the command runs, so an unknown id fails without taking any lock.
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				// The session is attached before prepare, so prepare runs under the new session;
				// an unknown session id throws inside the command.
				jbdb1Statement.jbdb1SetSession(JbdbDatabase.this.getSession(sessionId));
				jbdb1Statement.prepare(statementText);
			}
		}.execute();

	}	/* end of prepareJbdb1Statement(int, String, int) */


	/**
	 * Prepare a statement with the given SQL text.
	 */
	public void prepareStatement(int statementId, final String statementText)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				jbdb1Statement.prepare(statementText);
			}
		}.execute();

	}	/* end of prepareStatement(int, String) */


	/**
	 * Execute a statement with the given row limit.
	 */
	public void executeStatement(int statementId, final int maxRows)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException  {
				jbdb1Statement.execute(maxRows);
			}
		}.execute();

	}	/* end of executeStatement(int, int) */


	/**
	 * Destroy a statement.
	 */
	public void destroyStatement(int statementId) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);
		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				jbdb1Statement.destroy();
			}
		}.execute();
	}	/* end of destroyStatement(int) */


	/**
	 * Log an error and throw it as an exception.
	 */
	public static void apiError(String errorDescription) throws JbdbAPIException {
		// Static, so reporting an error creates the singleton if it does not exist yet.
		getSingleton()._logger.logError(errorDescription);
		// Declared to return void, but always throws; callers rely on this to skip their null
		// checks.
		throw new JbdbAPIException(errorDescription, null);
	}

	/**
	 * Log an error about an unknown statement id and throw it as an exception.
	 */
	public static void apiError(String errorDescription, int statementId) throws JbdbAPIException {
		// The logged message includes the id, and the exception description repeats it, e.g.
		// "unknown statement id 7".
		getSingleton()._logger.logError(errorDescription + ", unknown statement id " + statementId);
		JbdbAPIException apiException = new JbdbAPIException(errorDescription, null);
		apiException.setDescription("unknown statement id " + statementId);
		throw apiException;
	}

	/**
	 * Get the object on which SQL commands for this entry point synchronize.
	 * See SQLCommand class.
	 */
	public Object getSynchronizationObject() {
		// Commands on the database itself lock this instance; commands on a connection or session
		// lock the connection instead.
		return this;
	}

	/**
	 * Set timeout for statement.
	 */
	public void setQueryTimeOut(int statementId, final int timeOutSeconds)
			throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				jbdb1Statement.setTimeOut(timeOutSeconds);
			}
		}.execute();

	}	/* end of setQueryTimeOut(int, int) */


	/**
	 * Iterate over the result, return true if a row follows.
	 */
	public boolean fetchOnStatement(int statementId) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public boolean runBoolean() throws SQLException, IOException  {
				return jbdb1Statement.fetch();
			}
		}.executeBoolean();
	}	/* end of fetchOnStatement(int) */


	/**
	 * Get a column value of the current row as a string, or null if it is SQL-NULL.
	 * The first column is numbered 0.
	 */
	public String getColumnValue(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public String runString() throws SQLException, IOException  {
				return jbdb1Statement.getCurrentRow().getColumnAsString(columnIdx);
			}
		}.executeString();

	}

	/**
	 * The database entry point has no description.
	 */
	public String getEntryPointDescription() {
		// Null means messages for database-level commands carry no entry-point prefix.
		return null;
	}

	/**
	 * Break a statement.
	 */
	public void breakStatement(int statementId) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				// Method name spelled as defined on JbdbStatement.
				jbdb1Statement.breek();
			}
		}.execute();
	}	/* end of breakStatement(int) */


	/**
	 * Determine the number of parameters of the statement.
	 */
	public int statementGetNumParameters(int statementId) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				// Metadata must exist, so these calls assume the statement has been prepared.
				return jbdb1Statement.getMetadata().getNumParameters();
			}
		}.executeInt();

	}


	/**
	 * Get the type of parameter for a statement, as a JBDB type.
	 */
	public int statementGetParameterType(int statementId, final int parameterNumber) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getParameter(parameterNumber).getType().toJbdbType();
			}
		}.executeInt();

	}

	/**
	 * Get the number of columns in the result.
	 */
	public int statementGetNumResultCols(int statementId) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getNumResultColumns();
			}
		}.executeInt();

	}	/* end of statementGetNumResultCols(int) */


	/**
	 * Get the depth of a result column.
	 */
	public int statementGetColumnDepth(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getColumn(columnIdx).getDepth();
			}
		}.executeInt();

	}	/* end of statementGetColumnDepth(int, int) */


	/**
	 * Get the name of a result column.
	 */
	public String statementGetColumnName(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public String runString() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getColumn(columnIdx).getName();
			}
		}.executeString();

	}


	/**
	 * Get the column type as a JBDB type.
	 */
	public int statementGetColumnType(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getColumn(columnIdx).getType().toJbdbType();
			}
		}.executeInt();

	}


	/**
	 * Get the maximum length of the column.
	 */
	public int statementGetColumnLength(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getColumn(columnIdx).getType().getMaxLength();
			}
		}.executeInt();

	}


	/**
	 * Get if a column in a result set is nullable.
	 */
	public int statementGetColumnNullable(int statementId, final int columnIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public int runInt() throws SQLException, IOException  {
				return jbdb1Statement.getMetadata().getColumn(columnIdx).isNullable();
			}
		}.executeInt();

	}


	/**
	 * Get a string containing an element of an array.
	 * The first column/element is numbered 0.
	 */
	public String getColumnArrayValue(int statementId, final int columnIdx, final int elementIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public String runString() throws SQLException, IOException  {
				return jbdb1Statement.getCurrentRow().getColumnElementAsString(columnIdx, elementIdx);
			}
		}.executeString();

	}

	/**
	 * Create a connection with a new id, initialize it and register it.
	 */
	private JbdbConnection createConnection() throws SQLException {
		// IOException from starting or initializing the process is turned into SQLException for
		// callers.
		try {
			// The connection id comes from the same counter as statement ids.
			int connTraceId = getNextId();
			final JbdbConnection conn = _processFactory.exec(connTraceId);

			// Initialized before registration, so a connection whose initialize() fails is never
			// put into the map.
			conn.initialize();

			// Register the connection under its id.
			_connections.put(new Integer(connTraceId), conn);

			return conn;
		} catch (IOException ioException) {
			throw Util.ToSQLException("could not create connection", ioException);
		}
	}

	/**
	 * Get a registered connection by its id.
	 */
	public JbdbConnection getConnection(int connectionId) {
		JbdbConnection connection = (JbdbConnection) _connections.get(new Integer(connectionId));
		if (connection == null)
			apiError("connection id " + connectionId + ": connection does not exist");
		return connection;
	}

	/**
	 * Create a connection, initialize it with the given string and return its id.
	 */
	public int createConnection(String connectionString) throws SQLException {
		// Takes the init string from the caller; createJbdb1Connection() passes an empty one.
		final JbdbConnection conn = createConnection();
		conn.init(connectionString);
		return conn.getId();
	}

	/**
	 * Shut down the connection.
	 */
	public void connectionClose(final int connectionId) throws SQLException {
		final JbdbConnection conn = getConnection(connectionId);
		new SQLCommand(conn) {
			public void run() throws SQLException, IOException, InterruptedException {
				// Removed from the map before exit(), so the id is unknown afterwards even if
				// exit() throws.
				_connections.remove(new Integer(connectionId));
				conn.exit();
			}
		}.execute();

	}	/* end of connectionClose(int) */


	/**
	 * Bind a value to an input parameter of a statement.
	 * @param nr the number of the parameter
	 */
	public void statementBindParameter(int statementId, final int nr, final String value)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		new SQLCommand(jbdb1Statement) {
			public void run() throws SQLException, IOException {
				jbdb1Statement.bindParameter(nr, value);
			}
		}.execute();

	}	/* end of statementBindParameter(int, int, String) */


	/* Set the JBDB home directory of the process factory */
	public void setJbdbHome(String homeDirectoryPath) {
		// Affects only connections created after this call.
		_processFactory.setHomeDirectory(homeDirectoryPath);
	}


	/**
	 * Get the porting set version.
	 * If no connection has been made yet, a connection is created
	 * to get the version and exited afterwards.
	 */
	public String getPortingSetVersion() throws SQLException {

		return new SQLCommand(this) {
			public String runString() throws SQLException, IOException, InterruptedException {
				// With no open connection, a temporary connection is started just to read the
				// version, removed from the connection map and exited again, as connectionClose()
				// does.
				if (_connections.isEmpty()) {
					JbdbConnection connection = JbdbDatabase.this.createConnection();
					String portingSetVersion = connection.getPortingSetVersion();
					_connections.remove(new Integer(connection.getId()));
					connection.exit();
					return portingSetVersion;
				} else {
					// Any open connection serves; HashMap iteration order decides which one is
					// used.
					return ((JbdbConnection) _connections.values().iterator().next()).getPortingSetVersion();
				}
			}
		}.executeString();

	}	/* end of getPortingSetVersion() */


	/**
	 * Get if a column of the current row is SQL-NULL.
	 */
	public boolean getColumnValueIsNull(int statementId, final int columnIdx) throws SQLException {
		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public boolean runBoolean() throws SQLException, IOException  {
				return jbdb1Statement.getCurrentRow().getColumn(columnIdx).isNull();
			}
		}.executeBoolean();

	}


	/**
	 * Get if an element of an array column of the current row is SQL-NULL.
	 */
	public boolean getColumnArrayValueIsNull(int statementId, final int columnIdx, final int elementIdx)
			throws SQLException {

		final JbdbStatement jbdb1Statement = getStatement(statementId);

		return new SQLCommand(jbdb1Statement) {
			public boolean runBoolean() throws SQLException, IOException  {
				return jbdb1Statement.getCurrentRow().getColumnElement(columnIdx, elementIdx).isNull();
			}
		}.executeBoolean();

	}


	/**
	 * Get a table via the connection with the given id.
	 */
	public JbdbTable connectionGetTable(final int connectionId, final String tableName)
			throws SQLException {

		return (JbdbTable) new SQLCommand(this) {
			public Object runObject() throws SQLException, IOException, InterruptedException {
				// Runs under the database lock, not the connection lock, unlike the session and
				// statement commands.
				return JbdbDatabase.this.getConnection(connectionId).getTable(tableName);
			}
		}.executeObject();

	}

	/**
	 * Debug dump to stdout, sorted by id; ids of any other type are printed without a kind label.
	 */
	public final void printAllObjects() {
		System.out.println("All objects:");
		Iterator iter = _jbdbObjects.keySet().iterator();
		// Copies the keys into a TreeSet to sort them, holding the map's lock while it iterates.
		SortedSet ss = new TreeSet();
		synchronized (_jbdbObjects) {
			while (iter.hasNext())
				ss.add(iter.next());
		}
		iter = ss.iterator();
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			System.out.print("  " + id + "  ");
			Object obj = _jbdbObjects.get(id);
			if (JbdbStatement.class.isInstance(obj))
				System.out.print("statement");
			else if (JbdbSession.class.isInstance(obj))
				System.out.print("session");
			else if (JbdbConnection.class.isInstance(obj))
				System.out.print("connection");
			System.out.println("");
		}
	}

	public final void printObjectTree() {
		System.out.println("Connections/sessions/statements:");
		// The keySet of a synchronizedMap is iterated holding the map's lock.
		Iterator iter = _connections.keySet().iterator();
		SortedSet ss = new TreeSet();
		synchronized (_connections) {
			while (iter.hasNext())
				ss.add(iter.next());
		}
		iter = ss.iterator();
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			// An id removed after the copy raises an API error here.
			JbdbConnection conn = getConnection(id.intValue());
			System.out.println("  connection id: " + conn.getId());
			conn.printObjectTree();
		}
	}

}
