/*
 * Holds one calculated field read from a dom4j element: its target path, expression and refresh
 * value, plus a form of the target with its first path step removed.
 */
package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

public class CalculatedField {
    private String m_sTarget ;
    private String m_sExpression ;
    private String m_sRefresh ;
    
    /**
     * Copies the three attributes as they are, and an absent attribute leaves its field null;
     * returns this so a caller can build and use the object in one expression.
     */
    CalculatedField build(Element calculatedField)
    {
        setTarget(calculatedField.attributeValue("target"));
        setExpression(calculatedField.attributeValue("expression"));
        setRefresh(calculatedField.attributeValue("refresh"));
        return this ;
    }
    
    public String getExpression() {
        return m_sExpression;
    }
    public void setExpression(String expression) {
        m_sExpression = expression;
    }
    public String getRefresh() {
        return m_sRefresh;
    }
    public void setRefresh(String refresh) {
        m_sRefresh = refresh;
    }
    public String getTarget() {
        return m_sTarget;
    }
    public String getRelativeTarget()
    {
        // Expects a non-null, non-empty target; "/my:myFields/my:total" finds the second slash at
        // index 12 and yields "my:total", while "/abc" has no second slash and comes back whole.
        if( m_sTarget.charAt(0) == '/')
        {
            //寻找/dfnv:myFields
            int index = m_sTarget.indexOf('/', 1);
            if( index > 0 )
            {
                return m_sTarget.substring(index+1);
            }
        }
        return m_sTarget;
    }
    public void setTarget(String target) {
        m_sTarget = target;
    }
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("CalculatedField::target=").append(this.m_sTarget);
        buf.append(",expression=").append(this.m_sExpression);
        buf.append(",refresh=").append(this.m_sRefresh);
        return buf.toString();
    }
}
