package com.quadalin.esi.config;

import com.typesafe.config.Config;

/**
 * The config service: the config of this node and the side it runs as.
 */
public interface EsiConfigService {
	Config getConfig();

	boolean isServer();
}
