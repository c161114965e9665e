/*
 * Asks for the version through Jbdb2 with only a home set and no connection open, then checks that
 * the object tree lists nothing afterwards. Finally it asks for the same version through Jbdb
 * after bdbinitapi.
 */
package com.garrarix.jbdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionWithAndWithoutAnOpenConnection() throws Exception {
		Jbdb2.setJbdbHome("stubs");
		assertEquals("6.2 (H2 stand-in)", Jbdb2.getPortingSetVersion());
		// the temporary connection is gone again
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Jbdb2.printObjectTree();
		}
		finally {
			System.setOut(stdout);
		}
		// Only the heading is printed, so no connection is left in the tree.
		assertEquals("Connections/sessions/statements:\n", out.toString());

		assertTrue(Jbdb.bdbinitapi("stubs"));
		assertEquals("6.2 (H2 stand-in)", Jbdb.GetVersion());
	}
}
