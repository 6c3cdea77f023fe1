/*
 * Contract for a license service: start and stop it from a base path, report registration, trial
 * and cluster state, persist a license code, and refresh the remaining trial days.
 */
package com.calbedor.dev4.license;

/**
 * 注册服务
 */
public interface ILicenseServer {
	
	void startServer(String basePath);
	
	void stopServer();
	
	String getRegUserCode() ;

	/**
	 * 判断当前是否为注册用户
	 */
	boolean licenseRegistered();
	
	boolean licenseStillOnTrail();
	
	boolean noValidLicense();
	
	boolean isClusterEdition();
	
	String getLicenseStatusAsStr();
	
	/**
	 * 持久化注册码
	 * 
	 * @param basePath  寻找存储注册码的基路径
	 * @param licenseCode  注册码
	 */
	void writeLicenseCode(String basePath, String licenseCode);
	
	public int getAvailableTrialDays();
	
	public LicenseInfo getLicenseInfo();

	void updateTrialRemainDays();

}
