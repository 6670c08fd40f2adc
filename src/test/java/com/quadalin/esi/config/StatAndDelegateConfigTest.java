/*
 * Checks that StatAndDelegateConfig refuses a key defined by two bundles and, per side, writes
 * which bundle keys were read to used_<side>_configs.txt and which were not to
 * unused_<side>_configs.txt.
 */
package com.quadalin.esi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StatAndDelegateConfigTest {

	@Test
	public void aKeyDefinedByTwoBundlesIsRefused() {
		StatAndDelegateConfig config = new StatAndDelegateConfig(true);
		config.include(ConfigFactory.parseString("esi.a = 1"), "one");
		try {
			config.include(ConfigFactory.parseString("esi.a = 2"), "two");
			fail();
		} catch (RuntimeException e) {
			// The exception message is the clashing key alone.
			assertEquals("esi.a", e.getMessage());
		}
	}

	@Test
	public void readsMoveKeysToTheUsedFileOfTheirBundleAndSide() throws Exception {
		new File("D:").mkdirs();
		for (String side : new String[] {"server", "client"}) {
			StatAndDelegateConfig config = new StatAndDelegateConfig(side.equals("server"));
			Config defaults = ConfigFactory.parseString("esi.a = 1, esi.b = 2");
			// esi.b overrides a default, esi.only exists only in the application settings, and
			// other and akka.x lie outside the defaults.
			Config app = ConfigFactory.parseString("esi.b = 3, esi.only = 4, other = 5, akka.x = 6");
			config.include(defaults, "bundle");
			config.appConfig(app, "bundle");
			config.setDelegate(app.withFallback(defaults));

			config.getInt("esi.a");
			config.getString("esi.only");
			// akka.x is read but, as the expected files show, appears in neither file.
			config.getInt("akka.x");

			String feature = "Bundle: com.quadalin.esi.feature." + side;
			assertEquals(blocks("Bundle: bundle\nesi.a", feature + "\nesi.only"), read("D:/used_" + side + "_configs.txt"));
			assertEquals(blocks("Bundle: bundle\nesi.b", feature + "\nother"), read("D:/unused_" + side + "_configs.txt"));
		}
	}

	private static Set<String> blocks(String... blocks) {
		return new HashSet<>(Arrays.asList(blocks));
	}

	private static Set<String> read(String file) throws Exception {
		// Blocks are separated by a blank line and compared as a set, so their order in the file
		// does not matter.
		return blocks(new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split("\n\n"));
	}
}
