/*
 * Base license server that turns the numeric status reported by subclasses into registered and
 * trial checks, and owns a background checker thread. startServer runs the subclass start hook and
 * logs the status text. Only when the status is trial does it start a thread that calls
 * updateTrialRemainDays every three seconds until the license reads as registered or the thread is
 * interrupted. stopServer interrupts and drops that thread before running the subclass stop hook.
 */
package com.calbedor.dev4.license;

import org.apache.log4j.Logger;

public abstract class BaseLicenseServer implements ILicenseServer {

	private static final Logger LOG = Logger
			.getLogger(BaseLicenseServer.class);

    /**
     * Set only by startServer while on trial, so it stays null for registered or unknown statuses
     * and stopServer then skips the interrupt.
     */
    private Thread expireChecker;	// 过期检测线程

	public boolean licenseRegistered() {
		if (getLicenseStatus() == LicenseConst.STATUS_REGED)
			return true;
		else {
			return false;
		}
	}

	public boolean licenseStillOnTrail() {
		if (getLicenseStatus() == LicenseConst.STATUS_TEMP) {
			return true;
		}
		return false;
	}

	public String getLicenseStatusAsStr() {
		return LicenseConst.getStatusString(getLicenseStatus(), getAvailableTrialDays());
	}

	public final void startServer(String basePath) {
		startServerInternal(basePath);
		LOG.info(getLicenseStatusAsStr());
		if (this.licenseStillOnTrail()) {
		    LOG.info("still on trial, so start LicenseExpireChecker");
		    expireChecker = new Thread(new LicenseExpireChecker(this));
		    expireChecker.setName("TRSDev4.ExpireChecker");
	        expireChecker.start();
		}
	}
	
	protected abstract void startServerInternal(String basePath);
	
	public final void stopServer() {
	    if (expireChecker != null) {
            expireChecker.interrupt();
            expireChecker = null;
        }
		stopServerInternal();
	}
	
	protected void stopServerInternal() {

	}
	
	/**
     * 过期检测工作
     */
    protected class LicenseExpireChecker implements Runnable {
    	/**
    	 * Pause between trial updates, in milliseconds.
    	 */
    	private static final int SLEEP_INTERVER = 3000;
        private ILicenseServer licenseServer;
        LicenseExpireChecker(ILicenseServer licenseServer) {
            this.licenseServer = licenseServer;
        }
        public void run() {
            LOG.info("ExpireChecker Started.");
            // The loop also ends by itself once the status turns registered, so a trial that gets
            // registered stops polling without stopServer.
            while (!Thread.currentThread().isInterrupted() && !licenseServer.licenseRegistered()) {
                try {
                    Thread.sleep(SLEEP_INTERVER);
                } catch (InterruptedException e) {
                    // 保留中断标记，使stopServer能够结束检测
                    Thread.currentThread().interrupt();
                    break;
                }
                licenseServer.updateTrialRemainDays();
            }
            LOG.info("ExpireChecker Stopped.");
        }
    }

	public abstract int getLicenseStatus();

}
