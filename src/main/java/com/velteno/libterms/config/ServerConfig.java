package com.velteno.libterms.config;

/**
 * Values that apply when the server config gives none.
 */
public final class ServerConfig {

	/**
	 * The age is in years. The wait is 600 s, which is 10 minutes.
	 */
	public static final int GLOBAL_MINIMUM_AGE = 13;
	public static final int GLOBAL_DEFAULT_WAIT_TIME_SECONDS = 600;

	private ServerConfig() {
	}
}
