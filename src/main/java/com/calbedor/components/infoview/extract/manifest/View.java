/*
 * Models one view of the manifest. build reads its name, caption and mainpane transform; only when
 * an editing element is present does it map each edited item to its xmlToEdit name and read the
 * view's menu areas. Of those areas, only the one named msoStructuralEditingContextMenu is kept,
 * and its buttons are grouped by xmlToEdit name. getContextMenuForBinding joins the two maps:
 * first binding to xmlToEdit name, then name to button list. Width, default flag, new transform,
 * document, ID and XSL prefix are set by callers and only stored here.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class View {

	private String m_sName; // name attribute of <view>
	private String m_sCaption; // caption attribute of <view>
	private String m_sTransform; // transform attribute of <mainpane>
	private String m_sXSLPrefix;

	private MenuArea m_oContextMenuArea;
	/**
	 * Each list holds its buttons in reverse document order, because initContextMenuMap walks the
	 * buttons from last to first.
	 */
	private HashMap m_oContextMenuMap; // key: String xmlToEdit,
										// value: ArrayList of MenuButtons
	private HashMap m_oBind2EditIDMap; // key: String binding,
										// value: String xmlToEditID

	private String m_sViewWidth;
	private boolean m_zDefaultView;

	private String m_sNewTransform;
	private Document m_oDOM4JDocument;
	private int m_iTRSObjectID;

	/**
	 * The view element must have a mainpane child, since its transform attribute is read
	 * unconditionally.
	 */
	View build(Element viewEle) {
		m_sName = viewEle.attributeValue("name");
		m_sCaption = viewEle.attributeValue("caption");
		Element mainpaneEle = viewEle.element("mainpane");
		m_sTransform = mainpaneEle.attributeValue("transform");

		Element editEle = viewEle.element("editing");
		// Without editing, menu areas are not read at all, so both context-menu lookups return
		// null for this view.
		if (editEle == null)
			return this;
		m_oBind2EditIDMap = new HashMap();
		Iterator xmlToEditIter = editEle.elementIterator("xmlToEdit");
		while (xmlToEditIter.hasNext()) {
			Element xmlToEditEle = (Element) xmlToEditIter.next();
			String editID = xmlToEditEle.attributeValue("name");
			String binding = xmlToEditEle.attributeValue("item");
			// Uses the same stripping as CalculatedField.getRelativeTarget, so "/root/a/b" is
			// stored as "a/b" and lookups must use that relative form. The item attribute must be
			// non-empty.
			if ( binding.charAt(0) == '/' ) {
				int idx = binding.indexOf('/', 1);
				if ( idx > 0 )
					binding = binding.substring(idx + 1);
			}
			// A second item with the same binding overwrites the earlier edit name.
			m_oBind2EditIDMap.put(binding, editID);
		}

		Iterator menuAreaEleIter = viewEle.elementIterator("menuArea");
		while (menuAreaEleIter.hasNext()) {
			Element menuAreaEle = (Element) menuAreaEleIter.next();
			MenuArea menu = new MenuArea();
			menu.build(menuAreaEle);
			addMenuArea(menu);
		}
		return this;
	}

	public String getCaption() {
		return m_sCaption;
	}

	public void setCaption(String caption) {
		m_sCaption = caption;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	public String getTransform() {
		return m_sTransform;
	}

	public void setTransform(String transform) {
		m_sTransform = transform;
	}

	public void addMenuArea(MenuArea menuArea) {
		if ( menuArea == null )
			return;
		// Other menu areas are dropped. A second area with this name replaces the stored area, but
		// its buttons are added to the existing map, which is not cleared.
		if ( "msoStructuralEditingContextMenu".equals(menuArea.getName()) ) {
			m_oContextMenuArea = menuArea;
			initContextMenuMap(menuArea);
		}
	}

	private void initContextMenuMap(MenuArea contextMenu) {
		ArrayList arrMBtn = contextMenu.getButton();
		if (arrMBtn == null || arrMBtn.size() <= 0)
			return;
		if (m_oContextMenuMap == null)
			m_oContextMenuMap = new HashMap();
		ArrayList mbtnList = null;
		// For example, buttons A then B that share xmlToEdit "x" give the list [B, A] under key
		// "x".
		for (int i = arrMBtn.size() - 1; i >= 0; i--) {
			MenuButton btn = (MenuButton) arrMBtn.get(i);
			mbtnList = (ArrayList) m_oContextMenuMap.get(btn.getXMLToEdit());
			if (mbtnList == null) {
				mbtnList = new ArrayList();
				m_oContextMenuMap.put(btn.getXMLToEdit(), mbtnList);
			}
			mbtnList.add(btn);
		}
	}

	public ArrayList getContextMenuForBinding(String binding) {
		if ( binding == null || m_oBind2EditIDMap == null )
			return null;
		String strXMLToEdit = (String) m_oBind2EditIDMap.get(binding);
		if ( strXMLToEdit == null )
			return null;
		return getContextMenuForXMLToEdit(strXMLToEdit);
	}

	public ArrayList getContextMenuForXMLToEdit(String xmlToEdit) {
		if (xmlToEdit == null || m_oContextMenuMap == null)
			return null;
		return (ArrayList) m_oContextMenuMap.get(xmlToEdit);
	}

	public MenuArea getContextMenuArea() {
		return m_oContextMenuArea;
	}

	public void setContextMenuArea(MenuArea contextMenuArea) {
		m_oContextMenuArea = contextMenuArea;
	}

	public HashMap getContextMenuMap() {
		return m_oContextMenuMap;
	}

	public void setContextMenuMap(HashMap contextMenuMap) {
		m_oContextMenuMap = contextMenuMap;
	}

	public String getViewWidth() {
		return m_sViewWidth;
	}

	public void setViewWidth(String width) {
		m_sViewWidth = width;
	}

	public boolean isDefaultView() {
		return m_zDefaultView;
	}

	public void setDefaultView(boolean isDefaultView) {
		m_zDefaultView = isDefaultView;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("View::name=").append(m_sName);
		sb.append(",caption=").append(m_sCaption);
		sb.append(",transform=").append(m_sTransform);
		return sb.toString();
	}

	public String getNewTransform() {
		if ( m_sNewTransform == null )
			m_sNewTransform = System.currentTimeMillis() + m_sTransform;
		return m_sNewTransform;
	}

	public void setNewTransform(String transform) {
		m_sNewTransform = transform;
	}

	public Document getDOM4JDocument() {
		return m_oDOM4JDocument;
	}

	public void setDOM4JDocument(Document document) {
		m_oDOM4JDocument = document;
	}

	/**
	 * Returns the value stored by setTRSObjectID, or 0 if it was never set.
	 */
	public int getViewID() {
		return m_iTRSObjectID;
	}

	public void setTRSObjectID(int id) {
		m_iTRSObjectID = id;
	}

	public String getXSLPrefix(){
		return m_sXSLPrefix;
	}

	public void setXSLPrefix( String xslPrefix ){
		m_sXSLPrefix = xslPrefix;
	}
}
