/*
 * Holds one menu button's attributes and derives a bind action name from the action; only action,
 * caption and xmlToEdit appear in toString.
 */
package com.calbedor.components.infoview.extract.manifest;

public class MenuButton {
    private String m_sAction ;
    private String m_sCaption ;
    private String m_sIcon ;
    private String m_sName ;
    private String m_sShowIf ;
    private String m_sTooltip ;
    private String m_sXMLToEdit ;
    
    public String getBindAction()
    {
        if( m_sAction == null )  return null;
        // Gives "trs_" followed by the action with each "::" replaced by "_", so "edit::splitCell"
        // becomes "trs_edit_splitCell"; replaceAll takes a regular expression, but "::" contains
        // no special characters.
        return "trs_"+m_sAction.replaceAll("::", "_");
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
    public void setXMLToEdit(String toEdit) {
        m_sXMLToEdit = toEdit;
    }
    
    /**
     * Icon, name, showIf and tooltip are left out of this text.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("MenuButton::action=").append(this.m_sAction);
        buf.append(",caption=").append(this.m_sCaption);
        buf.append(",xmlToEdit=").append(this.m_sXMLToEdit);
        return buf.toString();
    }
}
