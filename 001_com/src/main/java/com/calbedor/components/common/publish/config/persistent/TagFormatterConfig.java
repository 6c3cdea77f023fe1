/*
 * Pairs a tag name with a formatter class name, both stored as strings that start null. The
 * IConfigElement name is not kept, and getName returns null.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

public class TagFormatterConfig implements IConfigElement {

	public TagFormatterConfig() {
	}

	/**
	 * Returns the stored string as it is. No class lookup happens here.
	 */
	public String getClassName() {
		return m_sClassName;
	}

	public void setClassName(String className) {
		this.m_sClassName = className;
	}

	public String getTagName() {
		return m_sTagName;
	}

	public void setTagName(String tagName) {
		this.m_sTagName = tagName;
	}

	private String m_sTagName;

	private String m_sClassName;

	public void setName(String _sName) {
	}

	public String getName() {
		return null;
	}

}
