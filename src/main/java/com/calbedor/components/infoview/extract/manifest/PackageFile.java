/*
 * Describes one packaged file. build reads its name and, when a fileProperties child exists, turns
 * each property child into a FileProperty kept in a map by property name. Manifest reads entries
 * such as viewWidth, rootElement and namespace through getFileProperty.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

public class PackageFile {

	private String m_sName;
	private HashMap m_oFileProperties;

	PackageFile build(Element fileEle) {
		m_sName = fileEle.attributeValue("name");

		Element propsEle = fileEle.element("fileProperties");
		if (propsEle == null)
			return this;

		Iterator ite = propsEle.elementIterator("property");
		while (ite.hasNext()) {
			Element propEle = (Element) ite.next();
			FileProperty fp = new FileProperty();
			fp.setName(propEle.attributeValue("name"));
			fp.setType(propEle.attributeValue("type"));
			fp.setValue(propEle.attributeValue("value"));
			addFileProperty(fp);
		}
		return this;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	private void addFileProperty(FileProperty fileProperty) {
		if (fileProperty == null)
			return;
		if (m_oFileProperties == null)
			m_oFileProperties = new HashMap();
		// A repeated property name replaces the earlier entry, so the last one in document order
		// wins.
		m_oFileProperties.put(fileProperty.getName(), fileProperty);
	}

	public FileProperty getFileProperty(String strPropertyName) {
		// Returns null for a null name and for a file that had no properties, because the map is
		// created only on the first add.
		if (strPropertyName == null || m_oFileProperties == null)
			return null;
		return (FileProperty) m_oFileProperties.get(strPropertyName);
	}

	public HashMap getFileProperties() {
		return m_oFileProperties;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer(512);
		sb.append("PackageFile::name=").append(m_sName);
		sb.append(",Properties=").append(m_oFileProperties);
		return sb.toString();
	}
}
