/*
 * Runs SQL through both facades on one session made in connect. Jbdb's calls return booleans or
 * fetch codes and leave an error for GetReason and GetSQLState, while Jbdb2's calls throw
 * SQLException. The tests cover binding and executing, reading rows, describing parameters and
 * columns, array elements, time-outs and breaks, and errors. Tables typed and people are filled
 * once and shared by all tests, so each test keeps clear of the others' rows; for example, the id
 * 10 added by sqlThroughJbdb2 falls outside "id < 10" in timeOutAndBreak.
 */
package com.garrarix.jbdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class StatementTest {
	/**
	 * Codes handed to StatementFetch, which answers with one of them: a row was read, there are no
	 * more rows, or an error occurred.
	 */
	private static final int OK = 1;
	private static final int NO_DATA = 0;
	private static final int KO = -1;

	private static int _session;

	@BeforeAll
	static void connect() throws SQLException {
		assertTrue(Jbdb.bdbinitapi("stubs"), Jbdb.GetReason());
		_session = Jbdb.bdbstartsession("statement test");
		// tags is an integer array of three elements; row 1 holds a NULL in the middle, which
		// arrayColumns reads.
		TestSql.run(_session, "create table typed (id int primary key, name varchar(20) not null, "
				+ "note varchar, tags integer array[3])");
		TestSql.run(_session, "insert into typed values (1, 'one', null, array[1, null, 3]), "
				+ "(2, 'two', 'x', null), (3, 'three', 'y', null)");
		TestSql.run(_session, "create table people (id int primary key, name varchar)");
	}

	/** A statement prepared through Jbdb on the test's session. */
	private static int prepare(String sql) {
		int statement = Jbdb.StatementCreate();
		assertTrue(Jbdb.StatementPrepare(statement, sql, _session), Jbdb.GetReason());
		return statement;
	}

	@Test
	void sqlThroughJbdb() {
		int insert = prepare("insert into people values (?, ?)");
		// Parameters are numbered from 0 and bound as text, even for the int column.
		assertTrue(Jbdb.StatementBindParameter(insert, 0, "1"));
		assertTrue(Jbdb.StatementBindParameter(insert, 1, "Ann"));
		assertTrue(Jbdb.StatementExecute(insert, 0), Jbdb.GetReason());
		Jbdb.StatementBindParameter(insert, 0, "2");
		// Binding null gives SQL NULL; it comes back below as a null value, and
		// StatementValueIsNull answers true.
		Jbdb.StatementBindParameter(insert, 1, null);
		assertTrue(Jbdb.StatementExecute(insert, 0), Jbdb.GetReason());
		assertTrue(Jbdb.StatementClose(insert));

		int select = prepare("select id, name from people order by id");
		assertTrue(Jbdb.StatementExecute(select, 0));
		assertEquals(OK, Jbdb.StatementFetch(select, OK, NO_DATA, KO));
		assertEquals("1", Jbdb.StatementGetValue(select, 0));
		assertEquals("Ann", Jbdb.StatementGetValue(select, 1));
		assertFalse(Jbdb.StatementValueIsNull(select, 1));
		assertEquals(OK, Jbdb.StatementFetch(select, OK, NO_DATA, KO));
		assertEquals("2", Jbdb.StatementGetValue(select, 0));
		assertNull(Jbdb.StatementGetValue(select, 1));
		assertTrue(Jbdb.StatementValueIsNull(select, 1));
		// After the last row, fetch gives NO_DATA rather than KO.
		assertEquals(NO_DATA, Jbdb.StatementFetch(select, OK, NO_DATA, KO));
		assertTrue(Jbdb.StatementClose(select));

		// executed again with a new value, after all rows were read and with no break between
		int range = prepare("select * from system_range(1, ?)");
		// count takes 3 and then 5, so the second run must return 5 rows, which proves the new
		// binding was used.
		for (int count = 3; count <= 5; count += 2) {
			Jbdb.StatementBindParameter(range, 0, String.valueOf(count));
			assertTrue(Jbdb.StatementExecute(range, 0), Jbdb.GetReason());
			int rows = 0;
			while (Jbdb.StatementFetch(range, OK, NO_DATA, KO) == OK)
				rows++;
			assertEquals(count, rows);
		}
	}

	@Test
	void sqlThroughJbdb2() throws SQLException {
		int insert = Jbdb2.createStatement(_session);
		// Only id and name are given, so note and tags stay NULL.
		Jbdb2.statementPrepare(insert, "insert into typed (id, name) values (?, ?)");
		Jbdb2.statementBindParameter(insert, 0, "10");
		Jbdb2.statementBindParameter(insert, 1, "ten");
		Jbdb2.statementExecute(insert, 0);
		Jbdb2.statementClose(insert);

		int select = Jbdb2.createStatement(_session);
		Jbdb2.statementPrepare(select, "select name, note from typed where id = 10");
		Jbdb2.statementExecute(select, 0);
		assertTrue(Jbdb2.statementFetch(select));
		assertEquals("ten", Jbdb2.statementGetValue(select, 0));
		// A NULL read through Jbdb2 is also a Java null.
		assertNull(Jbdb2.statementGetValue(select, 1));
		// Jbdb2's fetch gives a boolean, which is false once the rows are used up.
		assertFalse(Jbdb2.statementFetch(select));
		Jbdb2.statementClose(select);
	}

	@Test
	void describeAStatement() throws SQLException {
		int statement = prepare("select id, name, note, tags from typed where id = ? and name = ?");
		// Two parameters: id is compared as an int ('i') and name as a string ('s').
		assertEquals(2, Jbdb.StatementNumParameters(statement));
		assertEquals(2, Jbdb2.statementNumParameters(statement));
		assertEquals('i', Jbdb.StatementGetParameterType(statement, 0));
		assertEquals('s', Jbdb2.statementGetParameterType(statement, 1));
		assertEquals(4, Jbdb.StatementNumResultCols(statement));
		assertEquals(4, Jbdb2.statementNumResultCols(statement));
		String[] names = { "id", "name", "note", "tags" };
		// Types come as one-letter tags, with 'a' for the array column.
		char[] types = { 'i', 's', 's', 'a' };
		// Only the declared varchar(20) has a length; the undeclared varchar and the other columns
		// give 0.
		int[] lengths = { 0, 20, 0, 0 };
		// 1 where NULL is allowed; id, the primary key, and name, declared not null, give 0.
		int[] nullable = { 0, 0, 1, 1 };
		// Depth is the element count, 3 from array[3], and 1 for each other column.
		int[] depths = { 1, 1, 1, 3 };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Jbdb.StatementGetColumnName(statement, i));
			assertEquals(names[i], Jbdb2.statementGetColumnName(statement, i));
			assertEquals(types[i], Jbdb.StatementGetColumnType(statement, i));
			assertEquals(types[i], Jbdb2.statementGetColumnType(statement, i));
			assertEquals(lengths[i], Jbdb.StatementGetColumnLength(statement, i));
			assertEquals(lengths[i], Jbdb2.statementGetColumnLength(statement, i));
			assertEquals(nullable[i], Jbdb.StatementGetColumnNullable(statement, i));
			assertEquals(nullable[i], Jbdb2.statementGetColumnNullable(statement, i));
			assertEquals(depths[i], Jbdb.StatementGetColumnDepth(statement, i));
			assertEquals(depths[i], Jbdb2.statementGetColumnDepth(statement, i));
		}
	}

	@Test
	void arrayColumns() throws SQLException {
		int statement = prepare("select tags from typed where id = 1");
		Jbdb.StatementExecute(statement, 0);
		assertEquals(OK, Jbdb.StatementFetch(statement, OK, NO_DATA, KO));
		// Array elements are indexed from 0 and read as text; element 1 is the NULL stored in the
		// middle.
		assertEquals("1", Jbdb.StatementGetArrayValue(statement, 0, 0));
		assertFalse(Jbdb.StatementArrayValueIsNull(statement, 0, 0));
		assertNull(Jbdb2.statementGetArrayValue(statement, 0, 1));
		assertTrue(Jbdb.StatementArrayValueIsNull(statement, 0, 1));
		assertEquals("3", Jbdb2.statementGetArrayValue(statement, 0, 2));
		// Index 3 is past the three elements and throws rather than returning null.
		assertThrows(JbdbAPIException.class, () -> Jbdb.StatementGetArrayValue(statement, 0, 3));
	}

	@Test
	@Timeout(60)
	void timeOutAndBreak() throws SQLException {
		// A billion rows to go through, so the query is still running when the time-out ends it.
		String slow = "select max(rand()) from system_range(1, 1000000000)";
		int statement = prepare(slow);
		assertTrue(Jbdb.StatementSetQueryTimeout(statement, 1));
		// A query cut off by its time-out fails with SQLState 57014, through Jbdb here and through
		// Jbdb2 below.
		assertFalse(Jbdb.StatementExecute(statement, 0));
		assertEquals("57014", Jbdb.GetSQLState());
		int other = prepare(slow);
		Jbdb2.statementSetQueryTimeout(other, 1000);
		assertEquals("57014", assertThrows(SQLException.class, () -> Jbdb2.statementExecute(other, 0)).getSQLState());

		int rows = prepare("select id from typed where id < 10 order by id");
		Jbdb.StatementExecute(rows, 0);
		assertEquals(OK, Jbdb.StatementFetch(rows, OK, NO_DATA, KO));
		// Break drops the open result after one row, so the next execute starts again at id 1.
		assertTrue(Jbdb.StatementBreak(rows));
		Jbdb.StatementExecute(rows, 0);
		for (int id = 1; id <= 3; id++) {
			assertEquals(OK, Jbdb.StatementFetch(rows, OK, NO_DATA, KO));
			assertEquals(String.valueOf(id), Jbdb.StatementGetValue(rows, 0));
		}
		// Jbdb2's break does the same.
		Jbdb2.statementBreak(rows);
		Jbdb2.statementExecute(rows, 0);
		assertTrue(Jbdb2.statementFetch(rows));
		assertEquals("1", Jbdb2.statementGetValue(rows, 0));
		// prepared again: the old result's rows are not fetched
		Jbdb2.statementPrepare(rows, "select id from typed where id = 2");
		// Fetching with no result gives false here, not an exception.
		assertFalse(Jbdb2.statementFetch(rows));
	}

	@Test
	void errorsComeBackThroughBothFacades() {
		int statement = Jbdb.StatementCreate();
		// A failed prepare returns false and leaves the reason, SQLState and vendor code for the
		// three getters.
		assertFalse(Jbdb.StatementPrepare(statement, "select * from missing", _session));
		assertTrue(Jbdb.GetReason().startsWith("Table \"missing\" not found"), Jbdb.GetReason());
		assertEquals("42S02", Jbdb.GetSQLState());
		assertEquals(42102, Jbdb.GetVendorCode());
		// A statement whose prepare failed has nothing to fetch: the answer is KO with SQLState
		// HY010.
		assertEquals(KO, Jbdb.StatementFetch(statement, OK, NO_DATA, KO));
		assertEquals("HY010", Jbdb.GetSQLState());

		// Jbdb2 carries the same SQLState and vendor code in the SQLException.
		SQLException e = assertThrows(SQLException.class, () -> Jbdb2.statementPrepare(statement, "select * from missing"));
		assertEquals("42S02", e.getSQLState());
		assertEquals(42102, e.getErrorCode());

		// Dictionary lookups of an unknown table or column return null and set the error, while
		// the unknown ids below throw JbdbAPIException.
		assertNull(Jbdb.rditable("missing"));
		assertEquals("42S02", Jbdb.GetSQLState());
		assertNull(Jbdb.rdicolumn("typed.missing"));
		assertEquals("Table 'typed' does not have a column named 'missing'", Jbdb.GetReason());

		// An id that was never handed out throws instead of returning false.
		assertThrows(JbdbAPIException.class, () -> Jbdb.StatementClose(9999));
		assertThrows(JbdbAPIException.class, () -> Jbdb2.sessionStop(9999));
	}

	@Test
	void rowsComeInMoreThanOneBatch() throws SQLException {
		int statement = Jbdb2.createStatement(_session);
		// 120 rows are more than one batch, so fetch must ask for more as the rows run out,
		// without losing or repeating any.
		Jbdb2.statementPrepare(statement, "select * from system_range(1, 120)");
		Jbdb2.statementExecute(statement, 0);
		for (int i = 1; i <= 120; i++) {
			assertTrue(Jbdb2.statementFetch(statement));
			assertEquals(String.valueOf(i), Jbdb2.statementGetValue(statement, 0));
		}
		assertFalse(Jbdb2.statementFetch(statement));
	}

	@Test
	void anErrorAfterSomeRowsComesOnceTheyAreUsedUp() throws SQLException {
		int statement = Jbdb2.createStatement(_session);
		// With ? bound to 3, X runs from 1 to 5: 10/(3-1)=5, 10/(3-2)=10, then the third row
		// divides by zero.
		Jbdb2.statementPrepare(statement, "select 10 / (? - \"X\") from system_range(1, 5)");
		Jbdb2.statementBindParameter(statement, 0, "3");
		Jbdb2.statementExecute(statement, 0);
		assertTrue(Jbdb2.statementFetch(statement));
		assertEquals("5", Jbdb2.statementGetValue(statement, 0));
		assertTrue(Jbdb2.statementFetch(statement));
		assertEquals("10", Jbdb2.statementGetValue(statement, 0));
		// The error comes only on the fetch after the two good rows, with SQLState 22012, and it
		// ends the result, so the next fetch is false.
		assertEquals("22012", assertThrows(SQLException.class, () -> Jbdb2.statementFetch(statement)).getSQLState());
		assertFalse(Jbdb2.statementFetch(statement));

		// executed again before the error was reached: the new result does not end in it
		Jbdb2.statementExecute(statement, 0);
		assertTrue(Jbdb2.statementFetch(statement));
		// With ? bound to 9 the divisors are 8 down to 4, none zero, so all five rows come and the
		// earlier error is not repeated.
		Jbdb2.statementBindParameter(statement, 0, "9");
		Jbdb2.statementExecute(statement, 0);
		for (int i = 1; i <= 5; i++)
			assertTrue(Jbdb2.statementFetch(statement));
		assertFalse(Jbdb2.statementFetch(statement));
	}
}
