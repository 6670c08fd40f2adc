/*
 * Builds the node's config when a runs: merges the default.conf entry of each installed bundle
 * that has one, layers the application settings over those defaults, loads the result into a
 * StatAndDelegateConfig and publishes it through EsiConfig. a must run before getConfig or
 * isServer, since it sets both fields; c clears the published config.
 */
package com.quadalin.esi.config.a;

import com.quadalin.esi.config.EsiConfig;
import com.quadalin.esi.config.StatAndDelegateConfig;
import com.quadalin.esi.helper.a.a.c;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The global config: the defaults of every bundle, under the application settings, tracked by a
 * StatAndDelegateConfig.
 */
public class b {
	private static final String DEFAULTS_FILE = "default.conf";

	private c option;
	private StatAndDelegateConfig config;

	public void a(BundleContext context, c platformOption) {
		option = platformOption;
		config = new StatAndDelegateConfig(option.isServer());

		Config defaults = ConfigFactory.empty();
		for (Bundle bundle : context.getBundles()) {
			URL url = bundle.getEntry(DEFAULTS_FILE);
			if (url != null) {
				Config bundleDefaults = ConfigFactory.parseURL(url);
				config.include(bundleDefaults, bundle.getSymbolicName());
				// withFallback keeps keys already merged, so an earlier bundle's value wins over a
				// later one's for the same key.
				defaults = defaults.withFallback(bundleDefaults);
			}
		}

		Config appConfig = ConfigFactory.defaultApplication();
		config.appConfig(appConfig, context.getBundle().getSymbolicName());
		config.setDelegate(ConfigFactory.load(appConfig.withFallback(defaults)));
		EsiConfig.setInstance(config);
	}

	public void c(BundleContext context) {
		EsiConfig.setInstance(null);
	}

	public Config getConfig() {
		return config;
	}

	public boolean isServer() {
		return option.isServer();
	}
}
