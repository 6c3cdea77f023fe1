package com.calbedor.idm.common;

/**
 * Settings by key.
 */
public interface IConfig {

	/** @return the value, or null when the key is not set */
	String getConfig(String key);

	/** @return the value, or defValue when the key is not set */
	String getConfig(String key, String defValue);
}
