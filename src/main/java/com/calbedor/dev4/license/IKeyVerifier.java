/*
 * Checks keys and machine codes: reports whether it can handle a key, verifies a key into
 * LicenseInfo, and generates and validates machine codes.
 */
package com.calbedor.dev4.license;

import com.calbedor.dev4.exception.LicenseException;

/**
 * 用于验证Key有效性的一方。可校验其收到的Key是否有效，但是一般这一方不持有Key。类似于平时说的"解密器"
 *
 */
public interface IKeyVerifier {
	
	LicenseInfo verify(ILicenseKey key)  throws LicenseException;

	boolean canVerify(ILicenseKey key);

	String generateMachineCode() throws LicenseException;
	
	boolean isValidMachineCode(String machineCode) throws LicenseException;

}
