/*
 * Static, handle-based front end that forwards each call to the JbdbDatabase singleton and turns
 * failures into return codes. Most methods first reset sm_jbdb1SqlException to the no-error value
 * and then call the database. On SQLException they store the exception and return a sentinel such
 * as false, -1, null or an empty string. GetReason, GetSQLState and GetVendorCode read the stored
 * exception, so they describe only the most recent call that reset or set it. bdbinitapi fills the
 * shared connection that session, table, column and statement-creation calls pass on, so it has to
 * run before them.
 */
package com.garrarix.jbdb;

import java.sql.SQLException;

public final class Jbdb
{
	// Never thrown; stands for "no error" in sm_jbdb1SqlException.
	private final static SQLException ALL_OK_EXCEPTION = new SQLException("", "",0);	
	/**
	 * Shared by every call that passes a connection. Only bdbinitapi assigns it.
	 */
	private static JbdbConnection sm_jbdb1Connection = null;
	/**
	 * Holds the last error. Most calls reset it at entry, so after a successful call it no longer
	 * describes an earlier failure.
	 */
	private static SQLException sm_jbdb1SqlException = ALL_OK_EXCEPTION;

	/**
	 * The argument is the jbdb home directory, as for Jbdb2.setJbdbHome; an empty or null value
	 * leaves it to the environment. On failure the connection stays null and later calls pass
	 * that null on.
	 */
	public static boolean bdbinitapi(String homeDirectoryPath) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().setJbdbHome(homeDirectoryPath);
			// createJbdb1Connection runs only after setJbdbHome has returned. If it throws, the
			// assignment is skipped and the field keeps its previous value.
			sm_jbdb1Connection = getDatabase().createJbdb1Connection();
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}

	/**
	 * Does nothing and always succeeds. It also leaves the stored error untouched, so GetReason
	 * still reports the call before it.
	 */
	public static boolean bdblogon(String userName) {
		return true;
	}

	public static boolean bdblogoff() {
		return true;
	}

	public static int bdbstartsession(String userName) {
		return bdbstartsessionwithoptions(userName, "");
	}

	public static int bdbstartsessionwithoptions(String userName, String sessionOptions) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// Returns the session number given by the database. -1 marks failure and should not be
			// passed to bdbstopsession or StatementPrepare.
			return getDatabase().createJbdb1Session(sm_jbdb1Connection, userName, sessionOptions);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}

	public static boolean bdbstopsession(int session) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().stopSession(session);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}

	public static String rditable(String inTableName) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			JbdbTable table = getDatabase().getJbdb1Table(sm_jbdb1Connection, inTableName);
			// Builds "indexes,columns+4,-1,-1". For example, a table with 2 indexes and 5 columns
			// gives "2,9,-1,-1".
			return table.getNumberOfIndexes() + "," + (table.getNumberOfColumns() + 4) + ",-1,-1";
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}
	
	public static String rdicolumncombined(String inColName) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// The name is split at its first '.', so "orders.key" looks up column "key" in table
			// "orders". Without a '.', indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException, which is not caught here.
			int separatorIndex = inColName.indexOf('.');
			JbdbTable table = getDatabase().getJbdb1Table(sm_jbdb1Connection, inColName.substring(0, separatorIndex));
			JbdbColumn column = table.getColumn( inColName.substring(separatorIndex + 1));
			// Checked only when assertions are enabled with -ea.
			assert column.getFullName().equals(inColName);
			if(!column.isCombined()) {
				// A plain column returns null, which is also the failure result. A caller can tell
				// the two apart only by the stored error.
				return null;
			}
			JbdbColumn[] children = column.getChildren();
			StringBuffer buffer = new StringBuffer();
			String prefix = "";
			// The prefix is empty before the first part and ',' afterwards, so children a.x and
			// a.y give "a.x,a.y" with no leading comma.
			for(int i = 0; i < children.length; i++) {
				buffer.append(prefix).append(children[i].getFullName());
				prefix = ",";
			}
			return buffer.toString();
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}
	
	public static String rdireference(String inColName) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			int separatorIndex = inColName.indexOf('.');
			JbdbTable table = getDatabase().getJbdb1Table(sm_jbdb1Connection, inColName.substring(0, separatorIndex));
			JbdbColumn column = table.getColumn( inColName.substring(separatorIndex + 1));
			assert column.getFullName().equals(inColName);
			final JbdbReference reference = column.getReference();
			// A column without a reference also yields null. GetReason and GetVendorCode show
			// whether an error caused the null.
			if(reference == null) {
				return null;
			}
			else {
				// For a reference to cust.id with update mode 1 and delete mode 2, the result is
				// "cust.id,-1,UNUSED,-1,1,2".
				return reference.getReferenceColumn().getFullName() 
				     + "," + -1 + ",UNUSED,-1," 
				     + reference.getUpdateMode() + "," 
				     + reference.getDeleteMode();
			}
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}

	public static String rdicolumn(String inColName) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			int separatorIndex = inColName.indexOf('.');
			JbdbTable table = getDatabase().getJbdb1Table(sm_jbdb1Connection, inColName.substring(0, separatorIndex));
			JbdbColumn column = table.getColumn( inColName.substring(separatorIndex + 1));
			assert column.getFullName().equals(inColName);
			// 0xD is an int, so concatenation prints it in decimal. A combined column gives
			// "UNUSED,-1,-1,-1,13,-1,UNUSED", and a plain one gives 0 in that place.
			return "UNUSED,-1,-1,-1," + (column.isCombined() ? 0xD : 0) + ",-1,UNUSED";
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}

	public static String rditablecolumn(String inTable, int inColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			JbdbTable table = getDatabase().getJbdb1Table(sm_jbdb1Connection, inTable);
			// The column is chosen by number, not by name. The result starts with its full
			// "table.column" name, followed by the same fields rdicolumn returns.
			JbdbColumn column = table.getJbdb1Column(inColumn);
			return column.getFullName() + ",UNUSED,-1,-1,-1," + (column.isCombined() ? 0xD : 0) + ",-1,UNUSED";
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}

	public static char GetSeparator() {
		// Fixed comma, matching the separator used in every string the rdi methods build.
		return ',';
	}

	public static String GetReason() {
		// Reads the stored exception through Util.GetCompleteMessage and does not reset it.
		return Util.GetCompleteMessage(sm_jbdb1SqlException);
	}

	public static String GetSQLState() {
		// After a successful call this is the empty state given to ALL_OK_EXCEPTION.
		return sm_jbdb1SqlException.getSQLState();
	}

	public static int GetVendorCode() {
		// After a successful call this is 0, the vendor code given to ALL_OK_EXCEPTION.
		return sm_jbdb1SqlException.getErrorCode();
	}
	
	public static String GetVersion() {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().getPortingSetVersion();
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			// On failure a fixed text is returned instead of null. The error is still stored for
			// GetReason.
			return "<unknown: error while communicating with jbdb process>";
		}
	}
	public static String GetPackageCombination() {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().getJbdb1ProcessPackageCombination(sm_jbdb1Connection);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return "";
		}
	}
	public static int GetLanguage() {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().getJbdb1ProcessLanguage(sm_jbdb1Connection);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}
 
	public static int StatementCreate() {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// The returned handle is what every Statement method below expects as inHandle; -1
			// marks failure.
			return getDatabase().createJBDB1Statement(sm_jbdb1Connection);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}
	
	public static boolean StatementClose(int inHandle) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().destroyStatement(inHandle);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static boolean StatementSetQueryTimeout(int inHandle, int seconds) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// Passes seconds unchanged. Jbdb2.statementSetQueryTimeout takes milliseconds and
			// converts them before the same call.
			getDatabase().setQueryTimeOut(inHandle, seconds);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static boolean StatementPrepare(int inHandle, String inSqlStatement, int inSession) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// Unlike Jbdb2.statementPrepare, this binds the statement to a session from
			// bdbstartsession.
			getDatabase().prepareJbdb1Statement(inHandle, inSqlStatement, inSession);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static boolean StatementExecute(int inHandle, int inMaxRows) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().executeStatement(inHandle, inMaxRows);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static boolean StatementBreak(int inHandle) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().breakStatement(inHandle);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static int StatementNumParameters(int inHandle) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetNumParameters(inHandle);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}
	
	public static int StatementGetParameterType(int inHandle, int inParameterNr) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetParameterType(inHandle, inParameterNr);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}
	
	public static boolean StatementBindParameter(int inHandle, int inParameterNr, String inBindValue) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			getDatabase().statementBindParameter(inHandle, inParameterNr, inBindValue);
			return true;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	public static int StatementNumResultCols(int inHandle) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetNumResultCols(inHandle);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}

	public static int StatementGetColumnDepth(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetColumnDepth(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}

	public static String StatementGetColumnName(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetColumnName(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return "";
		}
	}

	public static int StatementGetColumnType(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetColumnType(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}

	public static int StatementGetColumnLength(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetColumnLength(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}
	
	public static int StatementGetColumnNullable(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().statementGetColumnNullable(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return -1;
		}
	}

	public static int StatementFetch(int inHandle, int inStatementResultOK, int inStatementNoData, int inStatementResultKO) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// Maps the outcome onto the caller's own codes. With 0, 100 and -1, a fetched row
			// gives 0, the end of the rows gives 100, and a SQLException gives -1.
			return getDatabase().fetchOnStatement(inHandle) ? inStatementResultOK : inStatementNoData;
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return inStatementResultKO;
		}
	}
	
	public static String StatementGetValue(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().getColumnValue(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}

	public static String StatementGetArrayValue(int inHandle, int inResultColumn, int inNth) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			return getDatabase().getColumnArrayValue(inHandle, inResultColumn, inNth);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return null;
		}
	}

	public static boolean StatementValueIsNull(int inHandle, int inResultColumn) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// On failure false is returned, which reads like a non-null value. The stored error
			// has to be checked to tell them apart.
			return getDatabase().getColumnValueIsNull(inHandle, inResultColumn);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}

	public static boolean StatementArrayValueIsNull(int inHandle, int inResultColumn, int inNth) {
		sm_jbdb1SqlException = ALL_OK_EXCEPTION;
		try {
			// Same failure rule as StatementValueIsNull, for element inNth of an array column.
			return getDatabase().getColumnArrayValueIsNull(inHandle, inResultColumn, inNth);
		}
		catch(SQLException sqlException) {
			sm_jbdb1SqlException = sqlException;
			return false;
		}
	}
	
	private static JbdbDatabase getDatabase() {
		// The singleton is looked up on each call rather than kept in a field.
		return JbdbDatabase.getSingleton();
	}
}
