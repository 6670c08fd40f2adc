package com.quadalin.esi.config;

import com.typesafe.config.Config;

/**
 * Static access to the config of the running config service; null while none is active.
 */
public final class EsiConfig {
	private static Config instance;

	private EsiConfig() {
	}

	public static Config getInstance() {
		return instance;
	}

	public static void setInstance(Config config) {
		instance = config;
	}
}
