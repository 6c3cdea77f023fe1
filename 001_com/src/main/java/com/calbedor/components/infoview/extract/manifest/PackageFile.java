/*
 * Represents one file entry of a package: its name and a map of its file properties keyed by
 * property name. build reads the name attribute and each property child under fileProperties, and
 * other code then fetches single properties through getFileProperty.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

public class PackageFile {
    private String m_sName ;
    private HashMap m_oFileProperties ;
    PackageFile build( Element element)
    {
        setName(element.attributeValue("name"));
        Element elFPS = element.element("fileProperties");
        // Without a fileProperties child the map stays null, so getFileProperty returns null for
        // every key and getFileProperties returns null.
        if( elFPS==null ) return this ;
        Iterator itr = elFPS.elementIterator("property");
        while(itr.hasNext())
        {
            Element elProperty = (Element)itr.next();
            FileProperty property = new FileProperty();
            
            property.setName(elProperty.attributeValue("name"));
            property.setType(elProperty.attributeValue("type"));
            property.setValue(elProperty.attributeValue("value"));
            
            addFileProperty(property);
        }
        return this ;
    }
    public String getName() {
        return m_sName;
    }
    public void setName(String name) {
        m_sName = name;
    }
    private void addFileProperty(FileProperty property)
    {
        if( property == null )
            return ;
        if( m_oFileProperties == null )
            m_oFileProperties = new HashMap();
        // A property whose name repeats replaces the earlier one, and a property without a name is
        // stored under the null key.
        m_oFileProperties.put(property.getName(), property);
    }
    public FileProperty getFileProperty(String key)
    {
        if( key == null || m_oFileProperties == null )
            return null;
        return (FileProperty)m_oFileProperties.get(key);
    }
    public HashMap getFileProperties()
    {
        return this.m_oFileProperties ;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer(512);
        buf.append("PackageFile::name=").append(this.m_sName);
        buf.append(",Properties=").append(this.m_oFileProperties);
        return buf.toString();
    }
}
