/*
 * Describes one schema entry: the raw location string, whether it is flagged as the root schema,
 * and a namespace and root element that other code fills in through the setters. The location is
 * split into a URI part and an XSD file part only when one of them is first requested.
 */
package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

public class DocumentSchema {
    private String m_sLocation ;
    private String m_sRootSchema ;
    private String m_sXSDURI ;
    private String m_sXSDFile ;
    private String m_sNamespace ;
    private String m_sRootElement ;
    
    DocumentSchema build(Element documentSchema)
    {
        setRootSchema(documentSchema.attributeValue("rootSchema"));
        setLocation(documentSchema.attributeValue("location"));
        return this ;
    }
    public boolean isRootSchema()
    {
        // Only the exact value "yes" counts, so a missing attribute or any other spelling gives
        // false.
        return "yes".equals(m_sRootSchema);
    }
    public String getRootSchema() {
        return m_sRootSchema;
    }
    public void setRootSchema(String rootSchema) {
        m_sRootSchema = rootSchema;
    }
    public String getLocation() {
        return m_sLocation;
    }
    public void setLocation(String location) {
        m_sLocation = location;
    }
    public String getXSDFile() {
        // Both getters share splitLocation, which fills both fields at once; with a null location
        // they stay null and the split is tried again on every call.
        if( m_sXSDFile == null )
            splitLocation();
        return m_sXSDFile;
    }
    public String getXSDURI() {
        if( m_sXSDURI == null )
            splitLocation();
        return m_sXSDURI;
    }
    private void splitLocation()
    {
        //location为"URI XSD文件"
        if( m_sLocation == null )
            return ;
        // For "ns1 schema1.xsd" the index is 3, giving file "schema1.xsd" and URI "ns1"; with no
        // space the index is -1, so the whole location becomes the file and Math.max cuts the URI
        // down to an empty substring.
        int index = m_sLocation.indexOf(' ');
        this.m_sXSDFile = m_sLocation.substring(index+1).trim();
        this.m_sXSDURI = m_sLocation.substring(0,Math.max(index,0)).trim();
    }
    
    public String getNamespace() {
        return m_sNamespace;
    }
    public void setNamespace(String namespace) {
        this.m_sNamespace = namespace;
    }
    public String getRootElement() {
        return m_sRootElement;
    }
    public void setRootElement(String rootElement) {
        this.m_sRootElement = rootElement;
    }
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("DocumentSchema::location=").append(this.m_sLocation);
        buf.append(",rootSchema=").append(this.m_sRootSchema);
        buf.append(",namespace=").append(this.m_sNamespace);
        buf.append(",rootElement=").append(this.m_sRootElement);
        return buf.toString();
    }
}
