package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

/**
 * Schema entry of the manifest's documentSchemas element; the location
 * attribute holds the schema URI and the XSD file name separated by a space.
 */
public class DocumentSchema {

	/**
	 * Holds the raw rootSchema attribute; only the exact value "yes" marks the root schema.
	 */
	private String m_sRootSchema;
	private String m_sLocation;

	private String m_sXSDURI;
	private String m_sXSDFile;

	private String m_sNamespace;
	private String m_sRootElement;

	DocumentSchema build(Element schemaElement) {
		m_sRootSchema = schemaElement.attributeValue("rootSchema");
		m_sLocation = schemaElement.attributeValue("location");
		return this;
	}

	public boolean isRootSchema(){
		return "yes".equals(m_sRootSchema);
	}

	public String getRootSchema() {
		return m_sRootSchema;
	}

	public void setRootSchema(String ifExists) {
		m_sRootSchema = ifExists;
	}

	public String getLocation() {
		return m_sLocation;
	}

	public void setLocation(String location) {
		m_sLocation = location;
	}

	/**
	 * Stays null while location is null, because splitLocation then leaves both parts unset.
	 */
	public String getXSDFile(){
		if ( m_sXSDFile == null )
			splitLocation();
		return m_sXSDFile;
	}

	public String getXSDURI(){
		if ( m_sXSDURI == null )
			splitLocation();
		return m_sXSDURI;
	}

	/**
	 * Splits once, lazily, at the first space: "uri file.xsd" gives URI "uri" and file "file.xsd".
	 * A location with no space makes indexOf return -1, so the file becomes the whole string and
	 * the URI the empty string.
	 */
	private void splitLocation(){
		if ( m_sLocation == null )
			return;
		int iGap = m_sLocation.indexOf(' ');
		m_sXSDFile = m_sLocation.substring(iGap + 1).trim();
		m_sXSDURI = m_sLocation.substring(0, Math.max(iGap, 0)).trim();
	}

	public String getNamespace() {
		return m_sNamespace;
	}

	public void setNamespace(String namespace) {
		m_sNamespace = namespace;
	}

	public String getRootElement() {
		return m_sRootElement;
	}

	public void setRootElement(String rootElement) {
		m_sRootElement = rootElement;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("DocumentSchema::location=").append(m_sLocation);
		sb.append(",rootSchema=").append(m_sRootSchema);
		sb.append(",namespace=").append(m_sNamespace);
		sb.append(",rootElement=").append(m_sRootElement);
		return sb.toString();
	}
}
