/*
 * Launches an OSGi framework, registers a platform option c built from args[0], installs and
 * starts the bundles named by the remaining arguments, then waits for an EsiConfigService and
 * prints its side, a seed node string for each own LAN IP, and its esi keys. The framework is
 * stopped before main returns.
 */
package com.quadalin.esi.config.impl;

import com.quadalin.esi.config.ConfigUtil;
import com.quadalin.esi.config.EsiConfigService;
import com.quadalin.esi.helper.a.a.c;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts an OSGi framework with the platform option of the side named by the first argument
 * (server or client), installs and starts the bundles named by the others, and prints what the
 * config service gives.
 */
public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exports these packages from the system bundle, so installed bundles resolve them to the
		// launcher's classes and find the c registered below under the same type.
		properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.quadalin.esi.config;com.quadalin.esi.config.a;"
				+ "com.quadalin.esi.helper.a.a;version=1.0.0,com.typesafe.config;version=1.3.0");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Any first argument other than "server" selects the client side.
		context.registerService(c.class, new c("server".equals(args[0])), null);
		for (int i = 1; i < args.length; i++) {
			context.installBundle("reference:" + new File(args[i]).toURI()).start();
		}

		ServiceTracker<EsiConfigService, EsiConfigService> tracker = new ServiceTracker<>(context, EsiConfigService.class, null);
		tracker.open();
		// Waits at most 10000 ms for a bundle to register the service.
		EsiConfigService service = tracker.waitForService(10000);
		System.out.println("server: " + service.isServer());
		for (String ip : ConfigUtil.getOwnLanIPs()) {
			System.out.println("seed node: " + ConfigUtil.composeSeedNodeString(ip));
		}
		PrintWriter out = new PrintWriter(System.out);
		ConfigUtil.printConfigKeys(service.getConfig().getObject("esi"), out).flush();

		tracker.close();
		framework.stop();
		framework.waitForStop(10000);
	}
}
