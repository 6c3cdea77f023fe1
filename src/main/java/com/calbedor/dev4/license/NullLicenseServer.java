/*
 * License server stub whose start, write and trial-update hooks do nothing, while its queries
 * return null, false or zero.
 */
package com.calbedor.dev4.license;

public class NullLicenseServer extends BaseLicenseServer {


	public String getRegUserCode() {
		return null;
	}

	public boolean noValidLicense() {
		return false;
	}

	public boolean isClusterEdition() {
		return false;
	}

	public void writeLicenseCode(String basePath, String lc) {

	}

	public int getAvailableTrialDays() {
		return 0;
	}

	public LicenseInfo getLicenseInfo() {
		return null;
	}

	public void updateTrialRemainDays() {

	}

	@Override
	protected void startServerInternal(String basePath) {

	}

	/**
	 * Zero matches none of the LicenseConst statuses, so this server counts as neither registered
	 * nor on trial and never starts an expiry checker.
	 */
	public int getLicenseStatus() {
		return 0;
	}

}
