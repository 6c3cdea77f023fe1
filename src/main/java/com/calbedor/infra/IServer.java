package com.calbedor.infra;

/**
 * A server of the program: started once at start-up, stopped at shut-down.
 */
public interface IServer {
	public void startup();

	public void shutdown();

	/**
	 * False after a failed start; callers check it after startup().
	 */
	public boolean isStarted();

	public String getName();
}
