/*
 * Stand-in for com.calbedor.license.License of the maker's licence library, which no registry
 * serves; written from its callers (LicenseMgr, MyDate, SiteLicenseMgr, UserLicenseMgr): the
 * limits a valid licence grants.
 */
package com.calbedor.license;

public interface License {
	/** null when the licence is valid, else the reason it is not. */
	public String validate();

	public int getMaxSiteNum();

	public int getMaxUserNum();

	public int getPluginCode();
}
