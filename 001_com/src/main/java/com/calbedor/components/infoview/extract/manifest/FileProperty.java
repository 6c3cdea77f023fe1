/*
 * Plain holder for one property of a package file, with a name, a type and a value that are filled
 * one by one through the setters; toString prints all three on one line.
 */
package com.calbedor.components.infoview.extract.manifest;

public class FileProperty {
    private String m_sName ;
    private String m_sType ;
    private String m_sValue ;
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
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("FileProperty::name=").append(this.m_sName);
        buf.append(",type=").append(this.m_sType);
        buf.append(",value=").append(this.m_sValue);
        return buf.toString();
    }
}
