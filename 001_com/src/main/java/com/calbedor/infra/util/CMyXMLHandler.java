/*
 * Builds a tree of CMyXMLElement nodes from SAX events. Each ordinary element becomes a node; the
 * first becomes the root and each later one a child of the innermost open element, tracked on a
 * stack that startElement pushes and endElement pops. Attributes become properties of their node.
 * Inside a PROPERTIES element, any case, each nested element becomes a property of the enclosing
 * node instead: its tag is the name and its collected text the value. After parsing, getRootConfig
 * returns the tree.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CMyXMLHandler extends DefaultHandler {
    /**
     * The first entry is the innermost open element; only ordinary elements are pushed.
     */
    private LinkedList m_lStack; //用于方便查找父节点
    private CMyXMLElement m_oRootConfig; //解析后的根节点

    private boolean m_bParsingProperty; //是否正在解析节点的属性
    private boolean m_bIsProperty; //正在解析的是否属性节点
    private StringBuffer m_sbValue; //用于存储属性的值

    /**
     * Compared with the uppercased tag, so "properties" or "Properties" also match.
     */
    private String m_sPropertiesTag = "PROPERTIES"; //属性的标签名，这里不区分大小写

    /**
     * The class needs a no-argument constructor; otherwise createNewConfig falls back to a plain
     * CMyXMLElement.
     */
    private Class m_oConfigClass = CMyXMLElement.class; //创建的CMyXMLElement的实现类Class对象

    public CMyXMLHandler(){
        init();
    }

    public CMyXMLHandler(Class _class)throws Exception{
        setConfigClass(_class);
        init();
    }

    private void init(){
        m_lStack= new LinkedList();
        m_bParsingProperty= false;
        m_bIsProperty= false;
        m_sbValue= new StringBuffer();
    }

    /**
     *@see org.xml.sax.helpers.DefaultHandler#characters
     *不能对原始的ch[]和start/end进行改动
     */
    public void characters(char ch[],int start,int length){
        // Text is kept only inside an element within PROPERTIES, so whitespace between property
        // elements is dropped; SAX may send one text in several chunks, so each chunk is appended.
        if (m_bParsingProperty && m_bIsProperty && m_sbValue != null){
            m_sbValue.append(ch,start,length);
        }
    }

    /**
     *@see org.xml.sax.helpers.DefaultHandler#endElement
     *属性值原样保存
     */
    public void endElement(String uri, String localName, String qName){
        // The uppercased tag becomes the property name, stored lowercase in the map but uppercase
        // in the ordered list.
        String sTemp= qName.toUpperCase();
        if (sTemp.equals(m_sPropertiesTag)){
            m_bParsingProperty= false;
            return;
        }
        if (m_bParsingProperty){
            m_bIsProperty= false;
            String sValue = m_sbValue.toString();
            // The value is stored untrimmed on the node that encloses PROPERTIES, then the buffer
            // is emptied for the next property.
            getFirstFromStatck().setProperty(sTemp, sValue);
            // 清空保存属性值的缓冲区
            m_sbValue.delete(0,m_sbValue.length());
            return;
        }
        // PROPERTIES and property elements are never pushed and return early above, so pops match
        // pushes.
        pop();
    }
    /**
     *@see
     *org.xml.sax.helpers.DefaultHandler#startElement
     */
    public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException {
    	if (m_bParsingProperty){
    		m_bIsProperty= true;
    		// An element inside PROPERTIES creates no node, and its attributes are ignored.
    		return;
    	}
    	String sTemp= qName.toUpperCase();

    	if (sTemp.equals(m_sPropertiesTag)) {
            // A PROPERTIES element before any root element has no node to attach to, so parsing
            // fails.
            if (m_oRootConfig== null) {
                throw new SAXException(I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label2", "格式不对！") );
            }
            m_bParsingProperty= true;
            return;
    	}
        CMyXMLElement oConfig= createNewConfig();
        // The uppercased tag is lowercased again by setName.
        oConfig.setName(sTemp); //全部采用小写的方式存储节点名
        if (getRootConfig()== null){
            setRootConfig(oConfig);
        }
        else{
            getFirstFromStatck().addChild(oConfig);
        }
        push(oConfig);
        int nLength= attributes.getLength();
        String name;
        String value;
        for(int i=0; i<nLength; i++){
            // Attribute names are uppercased like tags, and any failure while storing one is
            // rethrown as SAXException naming the element and attribute.
            name = attributes.getQName(i).toUpperCase();
            value = attributes.getValue(i);
            try{
                oConfig.setProperty(name, value);
            }
            catch(Exception ex){
            	throw new SAXException(I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label3", "设置[") + sTemp 
            			+ I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label1", "]的[") + name.toUpperCase() +  I18NMessage.get(CMyXMLHandler.class, "CMyXMLHandler.label4", "]属性失败！"), ex);
            }
        }
    }
    
    /**
     * * 获取解析后的根节点
     *
     * @return 解析后的根节点
     */
    public CMyXMLElement getRootConfig(){
        return m_oRootConfig;
    }

    /**
     * * 创建节点对象的新实例
     *
     * @return 节点对象的新实例
     */
    private CMyXMLElement createNewConfig(){   	
        try{
            // Any failure here, including a class that is not a CMyXMLElement, falls back to a
            // plain CMyXMLElement.
            return (CMyXMLElement)getConfigClass().newInstance();
        }
        catch(Exception ex){
            return new CMyXMLElement();
        }
    }

    /**
     * * 获取所创建的CMyXMLElement的实现类Class对象
     *
     * @return 所创建的CMyXMLElement的实现类Class对象
     */
    public Class getConfigClass(){
        return m_oConfigClass;
    }

    /**
     * * 设置要创建的CMyXMLElement的实现类Class对象
     *
     * @param configClass - CMyXMLElement的实现类的Class对象
     */
    public void setConfigClass(Class configClass){
        m_oConfigClass= configClass;
    }

    /**
     * * 设置根节点
     *
     * @param rootConfig CMyXMLElement的实例
     */
    public void setRootConfig(CMyXMLElement rootConfig){
        m_oRootConfig= rootConfig;
    }

    /**
     * * 压入栈顶
     *
     * @param _currConfig
     */
    private void push(CMyXMLElement _currConfig){
        m_lStack.addFirst(_currConfig);
    }
	
    /**
     * pop
     * 弹出栈顶元素
     */
    private CMyXMLElement pop(){
        return (CMyXMLElement)(m_lStack.removeFirst());
    }

    /**
     * getFirstFromStatck
     * 获取栈顶元素
     */
    private CMyXMLElement getFirstFromStatck(){
        return (CMyXMLElement)m_lStack.getFirst();
    }
}
