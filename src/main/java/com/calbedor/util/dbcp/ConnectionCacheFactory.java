package com.calbedor.util.dbcp;

/**
 * Makes the connection caches of the database pools (ConnectionPool).
 */
public class ConnectionCacheFactory {
	private static final ConnectionCacheFactory s_oInstance = new ConnectionCacheFactory();

	public static ConnectionCacheFactory getInstance() {
		return s_oInstance;
	}

	/**
	 * Each call yields a new, unstarted cache that the caller must configure and start.
	 */
	public ConnectionCache createConnectionCache() {
		return new ConnectionCache();
	}
}
