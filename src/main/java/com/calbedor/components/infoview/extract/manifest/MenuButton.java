/*
 * Holds one menu button's attributes; MenuArea's parsing fills only action, caption and xmlToEdit,
 * so icon, name, showIf and tooltip stay null unless a caller sets them.
 */
package com.calbedor.components.infoview.extract.manifest;

public class MenuButton {

	private String m_sAction;
	private String m_sCaption;
	private String m_sIcon;
	private String m_sName;
	private String m_sShowIf;
	private String m_sTooltip;
	private String m_sXMLToEdit;

	/**
	 * Derives a binding name by replacing every "::" in the action with "_" and adding the "trs_"
	 * prefix, so "Section::Insert" becomes "trs_Section_Insert". A null action gives null.
	 */
	public String getBindAction(){
		if ( m_sAction == null )
			return null;
		return "trs_" + m_sAction.replaceAll("::", "_");
	}

	public String getAction() {
		return m_sAction;
	}

	public void setAction(String action) {
		m_sAction = action;
	}

	public String getCaption() {
		return m_sCaption;
	}

	public void setCaption(String caption) {
		m_sCaption = caption;
	}

	public String getIcon() {
		return m_sIcon;
	}

	public void setIcon(String icon) {
		m_sIcon = icon;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	public String getShowIf() {
		return m_sShowIf;
	}

	public void setShowIf(String showIf) {
		m_sShowIf = showIf;
	}

	public String getTooltip() {
		return m_sTooltip;
	}

	public void setTooltip(String tooltip) {
		m_sTooltip = tooltip;
	}

	public String getXMLToEdit() {
		return m_sXMLToEdit;
	}

	public void setXMLToEdit(String editID) {
		m_sXMLToEdit = editID;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("MenuButton::action=").append(m_sAction);
		sb.append(",caption=").append(m_sCaption);
		sb.append(",xmlToEdit=").append(m_sXMLToEdit);
		return sb.toString();
	}
}
