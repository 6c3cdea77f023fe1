/*
 * Source of license keys: finds an already stored key, persists a license code, and parses a code
 * into a key.
 */
package com.calbedor.dev4.license;

import com.calbedor.dev4.exception.LicenseException;

/**
 * 持有Key的一方。不一定具有读写Key的权限。用于查找注册成功的Key
 *
 */
public interface IKeyHolder {

	ILicenseKey findKey() throws LicenseException;

	void writeKey(String licenseCode) throws LicenseException;

	ILicenseKey loadToKey(String licenseCode) throws LicenseException;


}
