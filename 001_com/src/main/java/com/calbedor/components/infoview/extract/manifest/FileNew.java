/*
 * Holds a caption and a template reference taken from one element's caption and href attributes;
 * build copies both, leaves an absent attribute null and returns this.
 */
package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

public class FileNew {
    private String m_sCaption ;
    private String m_sTemplate ;
    FileNew build(Element elFileNew)
    {
        setCaption(elFileNew.attributeValue("caption"));
        setTemplate(elFileNew.attributeValue("href"));
        return this ;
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
