/*
 * Checks the data-dictionary calls on the same tables through both facades. Jbdb's rdi* functions
 * return comma-joined text, or null with the reason left for GetReason. Jbdb2 returns JbdbTable,
 * JbdbColumn and JbdbReference objects instead. createTables runs once before all tests and builds
 * dept and emp on a Jbdb session and again on a Jbdb2 session. The tests rely on dept having a
 * primary key and a unique code, and on emp having a primary key, a cascading foreign key to dept
 * and a two-column unique constraint.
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

class DictionaryTest {
	private static int _connection;

	/** The same tables on the Jbdb connection and on a Jbdb2 one. */
	@BeforeAll
	static void createTables() throws SQLException {
		assertTrue(Jbdb.bdbinitapi("stubs"), Jbdb.GetReason());
		_connection = Jbdb2.createConnection("dictionary test");
		// One session from each facade; the same DDL runs on both, so both connections hold dept
		// and emp.
		int[] sessions = { Jbdb.bdbstartsession("dictionary"), Jbdb2.connectionCreateSession(_connection, "dictionary", "") };
		for (int i = 0; i < sessions.length; i++) {
			TestSql.run(sessions[i], "create table dept (id int primary key, code varchar(10) not null unique, name varchar)");
			// The unique pair (badge, site) is reported as a combined column, emp._index2, next to
			// the primary key's _index1.
			TestSql.run(sessions[i], "create table emp (id int primary key, dept int references dept(id) on delete cascade, "
					+ "badge int, site int, unique (badge, site))");
		}
	}

	@Test
	void dictionaryThroughJbdb() {
		// dept's columns are numbered 5 to 9, as the next test checks, and emp's run to 10 because
		// emp has one more plain column; those last numbers appear as the second field here.
		assertEquals("2,9,-1,-1", Jbdb.rditable("dept"));
		assertEquals("2,10,-1,-1", Jbdb.rditable("emp"));
		// Index columns are numbered first, so the primary key's _index1 is 5; the plain columns
		// follow in declared order, which makes site, the last, number 10.
		assertEquals("emp._index1,UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rditablecolumn("emp", 5));
		assertEquals("emp.site,UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rditablecolumn("emp", 10));
		assertEquals("UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rdicolumn("emp._index2"));
		assertEquals("UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rdicolumn("emp.badge"));
		// A combined column lists its parts in order as table.column names. dept._index2 is the
		// unique code alone, and a plain column has no parts, giving null.
		assertEquals("emp.badge,emp.site", Jbdb.rdicolumncombined("emp._index2"));
		assertEquals("dept.code", Jbdb.rdicolumncombined("dept._index2"));
		assertNull(Jbdb.rdicolumncombined("emp.badge"));
		// The last two fields match JDBC's rule codes: importedKeyNoAction (3) for update, and
		// importedKeyCascade (0) from "on delete cascade".
		assertEquals("dept.id,-1,UNUSED,-1,3,0", Jbdb.rdireference("emp.dept"));
		assertNull(Jbdb.rdireference("emp.badge"));
		// The nulls above, for a plain column or one without a foreign key, are not errors: the
		// reason stays empty.
		assertEquals("", Jbdb.GetReason());
	}

	@Test
	void tableColumnsAreNumberedFromFive() {
		assertEquals("dept._index1,UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rditablecolumn("dept", 5));
		assertEquals("dept.name,UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rditablecolumn("dept", 9));
		// Numbers below 5 or past the last column throw rather than return null.
		assertThrows(JbdbAPIException.class, () -> Jbdb.rditablecolumn("dept", 4));
		assertThrows(JbdbAPIException.class, () -> Jbdb.rditablecolumn("dept", 10));
	}

	@Test
	void dictionaryThroughJbdb2() throws SQLException {
		JbdbTable table = Jbdb2.connectionGetTable(_connection, "emp");
		assertEquals(2, table.getNumberOfIndexes());
		JbdbColumn[] columns = table.getColumns();
		// Jbdb2 gives the columns in the same order as Jbdb's numbering: the indexes first, then
		// the plain columns as declared.
		String[] names = { "_index1", "_index2", "id", "dept", "badge", "site" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], columns[i].getBaseName());
		assertTrue(columns[0].isPrimaryIndex());
		assertFalse(columns[1].isPrimaryIndex());
		JbdbColumn[] children = columns[1].getChildren();
		assertEquals(2, children.length);
		assertEquals("badge", children[0].getBaseName());
		assertEquals("site", children[1].getBaseName());

		// getColumn looks a column up by its base name; an unknown name throws SQLException
		// instead of returning null.
		JbdbReference reference = table.getColumn("dept").getReference();
		assertEquals("dept.id", reference.getReferenceColumn().getFullName());
		assertEquals(3, reference.getUpdateMode());
		assertEquals(0, reference.getDeleteMode());
		assertNull(table.getColumn("badge").getReference());
		assertThrows(SQLException.class, () -> table.getColumn("missing"));
	}
}
