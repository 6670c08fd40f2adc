/*
 * Runs Main as a client with the SCR bundle and the classes directory, capturing standard output.
 */
package com.quadalin.esi.config.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadalin.esi.config.EsiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	@Test
	public void startsAsClientAndPrintsTheConfig() throws Exception {
		new File("D:").mkdirs();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(new String[] {"client", "lib/org.apache.felix.scr-2.0.14.jar", "classes"});
		} finally {
			// Restores standard output even when main throws.
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("server: false\n"));
		assertTrue(out.toString(), out.toString().contains("name = \"esi\"\n"));
		// After main stops the framework, no config is published any more.
		assertNull(EsiConfig.getInstance());
	}
}
