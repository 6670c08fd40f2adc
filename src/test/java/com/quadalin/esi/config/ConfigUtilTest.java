/*
 * Checks ConfigUtil's key printing format and the seed node string it composes and parses while a
 * config service is active.
 */
package com.quadalin.esi.config;

import static org.junit.Assert.assertEquals;

import com.quadalin.esi.config.impl.EsiConfigServiceConcrete;
import com.quadalin.esi.helper.a.a.c;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ConfigUtilTest {

	@Test
	public void printConfigKeysPrintsEachLeafWithItsKey() {
		StringWriter out = new StringWriter();
		// Nested objects print only the leaf's own key: a.b.c = 1 becomes "c = 1", and the string
		// x is printed quoted.
		ConfigUtil.printConfigKeys(ConfigFactory.parseString("a { b { c = 1 }, d = x }").root(), new PrintWriter(out)).flush();
		assertEquals("c = 1\nd = \"x\"\n", out.toString());
	}

	@Test
	public void seedNodeStringRoundTripsThroughTheRunningConfig() throws Exception {
		Framework framework = new FrameworkFactory().newFramework(
				Collections.singletonMap(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Installs the compiled classes directory in place as a bundle, since a reference:
		// location is read from the file rather than copied.
		context.installBundle("reference:" + new File("classes").toURI());
		EsiConfigServiceConcrete service = new EsiConfigServiceConcrete();
		service.setPlatformOption(new c(false));
		service.activate(context);

		String seed = ConfigUtil.composeSeedNodeString("10.1.2.3");
		assertEquals("akka.tcp://esi@10.1.2.3:2552", seed);
		// Extracting from the composed string gives back the same IP.
		assertEquals("10.1.2.3", ConfigUtil.extractIPfromSeedString(seed));

		service.deactivate(context);
		framework.stop();
		framework.waitForStop(10000);
	}
}
