/*
 * SAX handler that builds a CMyXMLElement tree while a document is parsed. Each ordinary start tag
 * creates a node named after its tag, attaches it to the node on top of a stack or makes it the
 * root, copies its attributes in as properties and pushes it; the matching end tag pops it. Inside
 * a PROPERTIES element no nodes are made, and each child element's text becomes a property of the
 * node on top of the stack. Example: <a x="1"><properties><title>T</title></properties><b/></a>
 * yields root "a" with properties x and title and one child "b".
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CMyXMLHandler
extends DefaultHandler
{
	private LinkedList m_lStack;
	private CMyXMLElement m_oRootConfig;
	private boolean m_bParsingProperty;
	private boolean m_bIsProperty;
	private StringBuffer m_sbValue;
	/**
	 * Compared against upper-cased tag names, so "properties", "Properties" and "PROPERTIES" all
	 * match.
	 */
	private String m_sPropertiesTag = "PROPERTIES";

	private Class m_oConfigClass = CMyXMLElement.class;

	public CMyXMLHandler() {
		init();
	}

	public CMyXMLHandler(Class aConfigClass)
	throws Exception {
		setConfigClass(aConfigClass);
		init();
	}

	private void init()	{
		m_lStack = new LinkedList();
		m_bParsingProperty = false;
		m_bIsProperty = false;
		m_sbValue = new StringBuffer();
	}

	public void characters(char ch[], int start, int length) {
		// Text is collected only between the start and end of a property child, so whitespace
		// between property elements is dropped.
		if(m_bParsingProperty && m_bIsProperty) {
			if(m_sbValue != null)
			m_sbValue.append(ch, start, length);
		}
	}

    public void endElement(String uri, String localName, String qName) {
        String sTag = qName.toUpperCase();

        if(sTag.equals(m_sPropertiesTag)) {
            m_bParsingProperty = false;
        } else {
        if(m_bParsingProperty) {
        m_bIsProperty = false;
            String sPropertyName = sTag;
        String sPropertyValue = m_sbValue.toString();
            // The property goes to the node on top of the stack, which is the element enclosing
            // PROPERTIES; the buffer is then emptied for the next property.
            getFirstFromStatck().setProperty(sPropertyName, sPropertyValue);
                m_sbValue.delete(0, m_sbValue.length());
            } else {
                 // Non-property end tags pop the node pushed by the matching startElement.
                 pop();
        }
    }
    }

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException {
		if(m_bParsingProperty) {
			m_bIsProperty = true;
			return;
		}

		CMyXMLElement oConfig;
		String qName2 = qName.toUpperCase();

		if(qName2.equals(m_sPropertiesTag)) {
			// A PROPERTIES element that comes before any other element has no node to attach to,
			// so the parse fails.
			if(m_oRootConfig == null) {
				throw new SAXException(I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label2", "格式不对！"));
			} else {
				m_bParsingProperty = true;
				return;
			}
		}

        oConfig = createNewConfig();
		oConfig.setName(qName2);
		if(getRootConfig() == null) {	//第一个元素

			setRootConfig(oConfig);
		} else {
			getFirstFromStatck().addChild(oConfig);
		}

		push(oConfig);
		int iLen = attributes.getLength();
		for(int i = 0; i < iLen; i++) {
			String sPropertyName = attributes.getQName(i);
			String sPropertyValue = attributes.getValue(i);
			// Attribute names are upper-cased here; the map key ends up lower-case while the
			// property list keeps the upper-case form.
			sPropertyName = sPropertyName.toUpperCase();
			try {
				oConfig.setProperty(sPropertyName, sPropertyValue);
			} catch(Exception e) {
				throw new SAXException(I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label3", "设置[")+qName2+I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label1", "]的[")+sPropertyName.toUpperCase()+I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label4", "]属性失败！"), e);
			}
		}

	}

	public CMyXMLElement getRootConfig() {
		return m_oRootConfig;
}

        private CMyXMLElement createNewConfig() {
                try {
                        // Needs a public no-arg constructor; any failure, including a class that
                        // is not a CMyXMLElement, falls back to a plain CMyXMLElement.
                        return (CMyXMLElement)getConfigClass().newInstance();
                } catch(Exception e) {
	        return new CMyXMLElement();
            }
        }
        public Class getConfigClass() {
                return m_oConfigClass;
        }

        public void setConfigClass(Class anConfigClass) {
                m_oConfigClass = anConfigClass;
        }

        public void setRootConfig(CMyXMLElement aRootConfig) {
                m_oRootConfig = aRootConfig;
        }

        private void push(CMyXMLElement aOne)   {
                m_lStack.addFirst(aOne);
        }

        private CMyXMLElement pop() {
                return (CMyXMLElement)m_lStack.removeFirst();
        }

        private CMyXMLElement getFirstFromStatck() {
                return (CMyXMLElement)m_lStack.getFirst();
        }

}
