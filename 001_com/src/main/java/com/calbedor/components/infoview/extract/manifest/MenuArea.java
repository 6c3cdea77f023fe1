/*
 * Builds a named menu area from an element and turns each button child into a MenuButton carrying
 * its action, caption and xmlToEdit attributes.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class MenuArea {
    private String m_sName ;
    private ArrayList m_oButton ;
    public MenuArea build(Element element)
    {
        setName(element.attributeValue("name"));
        Iterator itrMenuArea = element.elementIterator("button");
        while(itrMenuArea.hasNext())
        {
            // Only those three attributes are read here, so icon, name, showIf and tooltip stay
            // null.
            MenuButton button = new MenuButton();
            Element elButton = (Element)itrMenuArea.next();
            button.setAction(elButton.attributeValue("action"));
            button.setCaption(elButton.attributeValue("caption"));
            button.setXMLToEdit(elButton.attributeValue("xmlToEdit"));
            addButton(button);
        }
        return this ;
    }
    public String getName() {
        return m_sName;
    }
    public void setName(String name) {
        m_sName = name;
    }
    public void addButton(MenuButton button)
    {
        // The list is created on the first button, so getButton returns null for an area without
        // buttons, not an empty list.
        if( m_oButton == null )
            m_oButton = new ArrayList();
        m_oButton.add(button);
    }
    public ArrayList getButton() {
        return m_oButton;
    }
    public void setButton(ArrayList button) {
        m_oButton = button;
    }
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("MenuArea::name=").append(this.m_sName);
        buf.append(",").append(this.m_oButton);
        return buf.toString();
    }
}
