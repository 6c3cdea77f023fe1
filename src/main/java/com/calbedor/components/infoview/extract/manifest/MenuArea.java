/*
 * Reads a named menu area and turns its button children into MenuButton objects in document order,
 * copying each button's action, caption and xmlToEdit attributes; the other button fields are left
 * null.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class MenuArea {

	private String m_sName;
	private ArrayList m_oButton;

	public MenuArea build(Element contextMenuAreaEle) {
		m_sName = contextMenuAreaEle.attributeValue("name");
		Iterator ite = contextMenuAreaEle.elementIterator("button");
		while (ite.hasNext()) {
			MenuButton mb = new MenuButton();
			Element menuBtnEle = (Element) ite.next();
			mb.setAction(menuBtnEle.attributeValue("action"));
			mb.setCaption(menuBtnEle.attributeValue("caption"));
			mb.setXMLToEdit(menuBtnEle.attributeValue("xmlToEdit"));
			this.addButton(mb);
		}
		return this;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	/**
	 * The list is created on the first add, so an area with no buttons returns null from getButton
	 * rather than an empty list.
	 */
	public void addButton(MenuButton menuBtn) {
		if (m_oButton == null)
			m_oButton = new ArrayList();
		m_oButton.add(menuBtn);
	}

	public ArrayList getButton() {
		return m_oButton;
	}

	public void setButton(ArrayList button) {
		m_oButton = button;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("MenuArea::name=").append(m_sName);
		sb.append(",").append(m_oButton);
		return sb.toString();
	}
}
