/*
 * Plain holder for one name, type and value read from a packaged file's property list; each field
 * stays null until its setter runs, and toString joins all three for logging.
 */
package com.calbedor.components.infoview.extract.manifest;

public class FileProperty {

	private String m_sName;
	private String m_sType;
	private String m_sValue;

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	public String getType() {
		return m_sType;
	}

	public void setType(String type) {
		m_sType = type;
	}

	public String getValue() {
		return m_sValue;
	}

	public void setValue(String value) {
		m_sValue = value;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("FileProperty::name=").append(m_sName);
		sb.append(",type=").append(m_sType);
		sb.append(",value=").append(m_sValue);
		return sb.toString();
	}

}
