/*
 * Stand-in for com.calbedor.license.LicenseException of the maker's licence library, which no
 * registry serves: the unchecked error of a licence check that fails.
 */
package com.calbedor.license;

public class LicenseException extends RuntimeException {
	public LicenseException(String _sMessage) {
		super(_sMessage);
	}

	public LicenseException(String _sMessage, Throwable _cause) {
		super(_sMessage, _cause);
	}
}
