package com.quadalin.esi.helper.a.a;

/**
 * The platform option: whether this node runs as the server or as a client.
 */
public class c {
	private final boolean server;

	public c(boolean server) {
		this.server = server;
	}

	public boolean isServer() {
		return server;
	}
}
