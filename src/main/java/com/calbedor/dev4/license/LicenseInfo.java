/*
 * Mutable holder for the outcome of verifying a license: validity, expiry date, node amount,
 * machine code, license code, connection limit and the reason it failed.
 */
package com.calbedor.dev4.license;

import java.util.Date;

/**
 * 授权相关信息的封装类
 */
public class LicenseInfo {
    
    private boolean valid;
    private Date expireDate;
    private int nodeAmount;
    private String machineCode;
    private String licenseCode;
    /**
     * Stays 10 unless a verifier sets another limit.
     */
    private int maxConnection = 10;
    private String invalidReason;
    
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }
    public void setNodeAmount(int nodeAmount) {
        this.nodeAmount = nodeAmount;
    }
    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }
    public boolean isValid() {
        return valid;
    }
    public String getMachineCode() {
        return machineCode;
    }
    public String getLicenseCode() {
        return licenseCode;
    }
    public Date getExpireDate() {
        return expireDate;
    }
    public int getNodeAmount() {
        return nodeAmount;
    }

	public int getMaxConnection() {
		return maxConnection;
	}
	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}
	public String getInvalidReason() {
		return invalidReason;
	}
	/**
	 * Recording a reason also clears valid, so after this only a later setValid(true) makes the
	 * info valid again; call order matters.
	 */
	public void setInvalidReason(String invalidReason) {
		this.valid = false;
		this.invalidReason = invalidReason;
	}
}
