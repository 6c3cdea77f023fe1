/*
 * Holds the caption and href attributes of a fileNew entry; build copies them from the element it
 * is given, storing href as the template, and returns the same object.
 */
package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

/**
 *  <fileNew>
		<initialXmlDocument caption="..." href="..."/>
	</fileNew>
 */
public class FileNew {

	private String m_sCaption;
	private String m_sTemplate;

	FileNew build(Element fileNewElement) {
		m_sCaption = fileNewElement.attributeValue("caption");
		m_sTemplate = fileNewElement.attributeValue("href");
		return this;
	}

	public String getCaption() {
		return m_sCaption;
	}

	public void setCaption(String caption) {
		m_sCaption = caption;
	}

	public String getTemplate() {
		return m_sTemplate;
	}

	public void setTemplate(String template) {
		m_sTemplate = template;
	}
}
