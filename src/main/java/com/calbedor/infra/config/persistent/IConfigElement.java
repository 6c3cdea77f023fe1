package com.calbedor.infra.config.persistent;

/**
 * An object built by XMLConfigServer from an element of a domain config.xml; its other
 * properties are set through their bean setters.
 */
public interface IConfigElement {
	/**
	 * Pairs with getName.
	 */
	public void setName(String _sName);

	public String getName();
}
