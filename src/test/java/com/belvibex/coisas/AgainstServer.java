package com.belvibex.coisas;

import org.junit.After;
import org.junit.Before;

import marketserver.MarketServer;

/** Runs each test against its own server replacement, started fresh from the seed. */
abstract class AgainstServer {

	protected MarketServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}
}
