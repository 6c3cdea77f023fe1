package com.calbedor.infra;

/**
 * A setting that can be changed and written back to where it is kept (XMLConfig: a value in a
 * domain config file).
 */
public abstract class BaseConfig {
	protected String sValue;

	/**
	 * Whatever a subclass put into sValue; null before that.
	 */
	public String getValue() {
		return sValue;
	}

	public abstract void save() throws Exception;
}
