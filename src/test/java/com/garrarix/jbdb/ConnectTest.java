package com.garrarix.jbdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConnectTest {

	@Test
	void connectsThroughBothFacades() throws Exception {
		// a mistaken home first; the right one given after it is used
		assertFalse(Jbdb.bdbinitapi("no-such-dir"));
		assertTrue(Jbdb.GetReason().contains("no-such-dir"), Jbdb.GetReason());
		// the home comes from bdbinitapi alone, with no environment variable
		assertTrue(Jbdb.bdbinitapi("stubs"), Jbdb.GetReason());
		// The successful call clears the SQLState and vendor code left by the failed one.
		assertEquals("", Jbdb.GetSQLState());
		assertEquals(0, Jbdb.GetVendorCode());
		assertEquals("h2", Jbdb.GetPackageCombination());
		assertEquals('E', Jbdb.GetLanguage());

		int connection = Jbdb2.createConnection("connect test");
		// The connection reports the JVM's user.name as the application user.
		assertEquals(System.getProperty("user.name"), Jbdb2.connectionGetApplicationUserName(connection));
		assertEquals("h2", Jbdb2.connectionGetPackageCombination(connection));
		assertEquals('E', Jbdb2.connectionGetLanguage(connection));
	}
}
