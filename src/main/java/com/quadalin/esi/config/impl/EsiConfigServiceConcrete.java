/*
 * Delegates config access to a `b` instance that `activate` creates and passes the bundle context
 * and the platform option set earlier.
 */
package com.quadalin.esi.config.impl;

import com.quadalin.esi.config.EsiConfigService;
import com.quadalin.esi.config.a.b;
import com.quadalin.esi.helper.a.a.c;
import com.typesafe.config.Config;

import org.osgi.framework.BundleContext;

public class EsiConfigServiceConcrete implements EsiConfigService {

	/**
	 * Must be set through setPlatformOption before activate runs; otherwise null is passed on.
	 */
	private c option;
	/**
	 * Null until activate runs, so getConfig and isServer need activate to have been called first.
	 */
	private b globalConfig;

	@SuppressWarnings("unused")
	public void activate( BundleContext bundleContext ) throws Exception {
		globalConfig = new b();
		globalConfig.a(bundleContext, option);
	}

	@SuppressWarnings("unused")
	public void deactivate( BundleContext bundleContext ) throws Exception {
		globalConfig.c(bundleContext);
	}

	@Override
	public Config getConfig() {
		return globalConfig.getConfig();
	}

	@Override
	public boolean isServer() {
		return globalConfig.isServer();
	}

	public void setPlatformOption(c platformOption) {
		this.option = platformOption;
	}
}
