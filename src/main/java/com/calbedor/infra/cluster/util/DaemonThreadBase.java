/*
 * Base for daemon threads that run loop and then wait up to getCycle milliseconds, repeating until
 * terminate clears the flag. Any throwable from loop is logged and ends the thread.
 */
package com.calbedor.infra.cluster.util;

import org.apache.log4j.Logger;

public abstract class DaemonThreadBase extends Thread {

	private static final Logger s_logger = Logger
			.getLogger(DaemonThreadBase.class);

	protected volatile boolean zContinue = true;

	public DaemonThreadBase(String szName) {
		super(szName);
		this.setDaemon(true);
	}

	public void run() {
		try {
			while (this.zContinue) {
				this.loop();
				this.waitCycle();
			}
		} catch (Throwable t) {
			s_logger.error("Unexpected daemon thread end", t);
		}
	}

	protected abstract void loop();

	protected abstract int getCycle();

	/**
	 * The wait releases this thread object's monitor, so runow can notify it early. A cycle of 0
	 * waits until runow or terminate wakes it.
	 */
	private synchronized void waitCycle() {
		try {
			int nCycle = this.getCycle();
			this.wait(nCycle);
		} catch (InterruptedException ie) {
		} catch (Throwable t) {
			s_logger.error("Unexpected exception", t);
		}
	}

	public synchronized void runow() {
		this.notify();
	}

	public synchronized void startup() {
		this.zContinue = true;
		this.start();
	}

	public void terminate() {
		this.zContinue = false;
		this.interrupt();
	}

}
