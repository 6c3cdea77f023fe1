/*
 * Turns a DOM4J-parsed XML file into a tree of XmlObject wrappers. Each wrapper holds a BaseObj
 * built from its PROPERTIES child, plus XmlObject arrays built from its other element children.
 * Callers register tag-name-to-class pairs first, then call convertXml, which recurses through
 * fromXmlElement and fromChildren, while convert creates or loads each BaseObj and copies field
 * text into it. The import type chosen at construction decides whether an id in the XML yields a
 * new object or loads a stored one. Every object with a positive id is recorded in an object-to-id
 * map that grows across calls, and subclasses supply processSpecialProperties to pull out fields
 * needing separate handling.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDOM4jHelper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Xml文件解析器,读取Xml文件并将其节点转换为对象
 * 
 */
public abstract class AbstractXmlToObjConverter {
    /**
     * Maps an element name to the BaseObj subclass built for it. It stays null until the first
     * registration, and any conversion before that throws from getBaseObjClass.
     */
    private Map m_mTagClassMap = null;

    /**
     * The tag holding an object's field values; fromXmlElement requires it under every object
     * element.
     */
    private static final String PROPERTIES_ELEMENT = "PROPERTIES";
    /**
     * 导入类型
     */
    private int m_nImportType = 1;
    /**
     * XML文件编码字符集
     */
    private String m_sXmlEncoding = "utf-8";
    /**
     * Keyed by the BaseObj built or loaded in convert, valued by the Integer id read from the XML.
     * Entries are only added, so the map accumulates across convertXml calls on one instance.
     */
    private Map m_mObjIdMapping = new HashMap(); //以WCMObj为KEY，Id为VALUE
    /**
     * 构造函数
     */
    public AbstractXmlToObjConverter(int _nImportType) {
        // Types 2 and 3 make convert load the stored object for a positive id; 1 and any other
        // value keep the fresh instance.
        m_nImportType = _nImportType;
    }

    /**
     * 将对象的标签与对象的模型对应起来
     * @param _sTagName 对象标签名
     * @param _releatClazz 对应的类
     */
    public void registPersistentObj(String _sTagName, Class _releatClazz) {
        if (m_mTagClassMap == null)
            m_mTagClassMap = new HashMap();
        // Registering the same tag name again replaces the earlier class.
        m_mTagClassMap.put(_sTagName, _releatClazz);
    }

    /**
     * 根据配置文件将Xml文件转化为Obj
     * @return XmlObject数组
     */
    public XmlObject[] convertXml(String _sXmlFile, String _sXslFile,
                                  String _sFieldsList) throws WCMException {
        Element rootElement = CMyDOM4jHelper.buildXmlFile(_sXmlFile, _sXslFile);
        
        // Example: <objs><Channel><PROPERTIES/></Channel><Channel>…</Channel></objs> has no
        // PROPERTIES directly under the root, so each Channel becomes one array entry. A root that
        // does have PROPERTIES is itself the single object.
        if(rootElement.element(PROPERTIES_ELEMENT) == null){
            return convertToObjs(rootElement, _sFieldsList);//根据读取到的节点数据进行转换
        }else{
            return new XmlObject[]{convertToObj(rootElement, _sFieldsList)};//根据读取到的节点数据进行转换
        }
    }
    /**
     * 处理objs的情况
     * <root>  --> WCMObj的集合.
     *     <objs>
     *     <WCMObj destType="Channel"/>  --> 集合中的各个元素.
     *          <属性节点>
     *     
     *     </WCMObj>
     * </objs>
     * </root>
     */
    private XmlObject[] convertToObjs(Element _rootElement, String _sFieldsList)
        throws WCMException {
        // nodeCount also counts text and comment nodes. findChildElement returns null for those
        // and for any PROPERTIES child, so only object elements reach fromXmlElement.
        int nSize = _rootElement.nodeCount();
        XmlObject[] pXMLObjects = new XmlObject[0];
        Element eleChild = null;
        for (int i = 0; i < nSize; i++) {
            eleChild = findChildElement(_rootElement, i);
            if(eleChild != null){
                pXMLObjects = addNewXMLObject(pXMLObjects,fromXmlElement(eleChild,_sFieldsList));
            }
        }
        return pXMLObjects;
    }

    /**
     * 向对象数组中添加一个对象
     */
    private XmlObject[] addNewXMLObject(XmlObject[] _pXMLObjects,XmlObject xmlObject){
        // Each addition copies the whole array into one a slot longer, so building n entries
        // copies about n*n/2 references.
        int nOldLength = _pXMLObjects.length;
        XmlObject[] pTemp = new XmlObject[nOldLength + 1];
        if (nOldLength > 0)
          System.arraycopy(_pXMLObjects, 0, pTemp, 0, nOldLength);
            pTemp[nOldLength] = xmlObject;
        return pTemp;
    }
    
    /**
     * 处理单个对象的情况.
     * 该情况为如下形式: 
     * <root>  --> WCMObj的集合.
     *    <WCMObj destType="Channel">  --> 集合中的各个元素.
     *         <属性节点>
     *    </WCMObj>
     * </root>
     */   
    private XmlObject convertToObj(Element _rootElement, String _sFieldsList)
    throws WCMException {
        return fromXmlElement(_rootElement,_sFieldsList);
    }
    
    /**
    * 根据XML中节点构造对应的对象
    */
    private XmlObject fromXmlElement(Element _element, String _sFieldsList)
    throws WCMException {
        //转换该节点
        String sTagName = _element.getName();
        //如果节点下不存在PROPERTIES节点则抛出异常
        Element eleProperties = _element.element(PROPERTIES_ELEMENT);
        // Nothing here catches this error-150 exception, so an element lacking PROPERTIES aborts
        // the whole convertXml call.
        if(eleProperties == null){
            throw new WCMException(150,
                    I18NMessage.get(AbstractXmlToObjConverter.class,
                            "AbstractXmlToObjConverter.label5",
                    "无效的XML文件格式,或该XML文件不是一个有效的描述WCM对象的文件!"));
        }
        //创建自定节点对象
        XmlObject currXmlObj =  new XmlObject();
        // A tag with no registered class leaves the XmlObject without a current object, yet its
        // children are still walked.
        Class clazz = getBaseObjClass(sTagName);
        if (clazz != null){
            currXmlObj.setCurrentObj(
                    convert(_element.element(PROPERTIES_ELEMENT),_sFieldsList, clazz));
        }
    
        //获取该节点下的所有子节点
        Element eleChild = null;
        int nSize = _element.nodeCount();
        // Node 0 is never visited. A PROPERTIES element at any other position is skipped by
        // findChildElement, and each remaining element becomes a named child group holding one
        // XmlObject per element inside it.
        for (int i = 1; i < nSize; i++) {
            //文档中只处理Element类型节点.
            eleChild = findChildElement(_element, i);
            if(eleChild != null){
                currXmlObj.addChild(
                        eleChild.getName(),
                        fromChildren(eleChild));
            }
        }
        return currXmlObj;
    }

    /**
     * 处理子节点
     */
    private XmlObject[] fromChildren(Element _eleChild)
              throws WCMException {
        XmlObject[] arXmlObjs = new XmlObject[0];
        
        Element eleChild = null;
        int nSize = _eleChild.nodeCount();
        for (int i = 0; i < nSize; i++) {
            //文档中只处理Element类型节点.
            eleChild = findChildElement(_eleChild,i);
            if(eleChild != null){
                // Nested objects are always converted with a null field list, so they take every
                // field under their PROPERTIES, whatever list the top-level call received.
                arXmlObjs = addNewXMLObject(arXmlObjs,fromXmlElement(eleChild, null));
            }
        }
        return arXmlObjs;
    }

    /**
     * 通过节点名得到对应的类
     */
    private Class getBaseObjClass(String _sTagName) throws WCMException {
        // Only the absence of any registration is an error; an unknown tag name yields null.
        if (m_mTagClassMap == null) {
            throw new WCMException(150,
                                   "finish register first!");
        }
    
        return (Class)m_mTagClassMap.get(_sTagName);
    }
    
    /**
    * 根据节点名和结点值生成对象
    */
    private BaseObj convert(Element _eleProperties, String _sFieldsList, Class _clazz)
        throws WCMException 
    {
        //创建
        BaseObj currObj = BaseObj.createNewInstance(_clazz);
        String sValue = null;
        //检查Id
        int nId = 0;
        Element eleChild = 
            _eleProperties.element(currObj.getIdFieldName());
        if(eleChild != null){
            sValue = eleChild.getTextTrim();
            // A non-numeric id text makes parseInt throw NumberFormatException, which is not
            // wrapped in WCMException; an empty one leaves the id at 0.
            if (sValue != null && sValue.length() > 0)
                nId = Integer.parseInt(sValue);
        }       
        // An id of 0 or below, or a missing id element, keeps the fresh instance and adds nothing
        // to the id mapping.
        if (nId > 0) {
            switch (m_nImportType) {
                case 1:
                    //导入为新对象
                    break;
                case 2:
                case 3:
                    //如果是替换,则需要查找已有对象
                    currObj = BaseObj.findById(_clazz, nId);
                    // A lookup miss in replace mode throws, with the id placed in the message.
                    if (currObj == null)
                        throw new WCMException(
                                I18NMessage.get(AbstractXmlToObjConverter.class,
                                        "AbstractXmlToObjConverter.label6",
                                "指定的对象[")
                                                                  + nId
                                                                  +
                                I18NMessage.get(AbstractXmlToObjConverter.class,
                                        "AbstractXmlToObjConverter.label7",
                                "]没有找到！"));
                    break;
 
            }
            // Runs for every import type once the id is positive, so type 1 maps the new instance
            // and types 2 and 3 map the loaded one.
            m_mObjIdMapping.put(currObj, new Integer(nId));
        }
    
        //设置属性对象
        String sName = null;
        //处理特殊元素（如：Extendeds)
        Map specialProperty = 
            processSpecialProperties((Element)_eleProperties.clone());
        boolean zNoSpecial = (specialProperty.size() <= 0);
        // With a list such as "TITLE,STATUS", only those elements are copied, in list order.
        // Tokens are not trimmed, so "TITLE, STATUS" looks up " STATUS" and finds nothing.
        if (_sFieldsList != null && _sFieldsList.length() > 0) {
            Enumeration enumKeys = new StringTokenizer(_sFieldsList, ",");
            while (enumKeys.hasMoreElements()) {
                sName = (String) enumKeys.nextElement();
                eleChild =
                        _eleProperties.element(sName);
                // Elements with no content nodes, such as <TITLE/>, are skipped rather than set to
                // an empty string.
                if (eleChild == null || eleChild.nodeCount()<1) {
                    continue; //如果该属性不存在
                }
                //如果是特殊属性，则不导入
                if (!zNoSpecial && specialProperty.containsKey(sName.toUpperCase()))
                    continue;
                sValue = eleChild.getText();                        
                setProperty(currObj, sName, sValue);
            }
        } else {
            int nNodeCount = _eleProperties.nodeCount();
            for (int i = 0; i < nNodeCount; i++) {                                
                // Passing false keeps every element child, even a nested PROPERTIES element.
                eleChild = findChildElement(_eleProperties,i, false);
                if (eleChild != null) {
                    sName = eleChild.getName();
                    if (!zNoSpecial && specialProperty.containsKey(sName.toUpperCase()))
                        continue;
                    sValue = eleChild.getText();
                    setProperty(currObj, sName, sValue);
                }
            }
        }
        // Special values are set after the regular fields, so they override any field of the same
        // name. Null values are skipped, and the rest are set as their toString text.
        if (!zNoSpecial) {
            Iterator itrKeys = specialProperty.keySet().iterator();
            String itrKey = null;
            Object itrValue = null;
            while (itrKeys.hasNext()) {
                itrKey = (String)itrKeys.next();
                itrValue = specialProperty.get(itrKey);
                if (itrValue != null)
                    setProperty(currObj, itrKey, itrValue.toString());
            }
        }                
        return currObj;
    }

    /**
     * 设置对象的属性值
     */
    protected void setProperty(BaseObj _currObj, String _sName, String _sValue)
        throws WCMException {
        try {                                                                   
            // Error 1101 is swallowed, so an XML element with no matching field is ignored, while
            // any other failure propagates.
            _currObj.setPropertyWithString(_sName, _sValue);
        } catch (WCMException e) {
            //忽略未定义的属性
            if (e.getErrNo() != 1101)
                throw e;
        }
    }

    /**
     * 获取XML文件编码字符集
     * @return XML文件编码字符集
     */
    public String getXmlEncoding() {
        return m_sXmlEncoding;
    }

    /**
     * 设置XML文件编码字符集
     * @param _sXmlEncoding XML文件编码字符集
     */
    public void setXmlEncoding(String _sXmlEncoding) {
        m_sXmlEncoding = _sXmlEncoding;
    }

    /**
     * Returns the live map, so callers also see entries added by later conversions.
     */
    public Map getObjIdMapping() {
        return m_mObjIdMapping;
    }

    /**
     * 处理特殊属性，在克隆的节点中删除，然后以Map的形式返回
     * @param _eleProperties 属性
     * @return 特殊属性
     * @throws WCMException
     */
    protected abstract Map processSpecialProperties(
            Element _eleProperties) throws WCMException;
    
    private Element findChildElement(Element _parentElement, int _nChildIndex){
        //过滤掉Properties节点
        return findChildElement(_parentElement, _nChildIndex, true);
    }
    
    private Element findChildElement(Element _parentElement, int _nChildIndex
                                    , boolean _bExcludePropertiesNode){
        Node node = _parentElement.node(_nChildIndex);
        // The index counts every node kind, so a text or comment node at that position yields null
        // rather than the next element.
        if(!(node instanceof Element))
            return null;
        //处理不过滤Properties节点的情况
        if(_bExcludePropertiesNode && node.getName().toUpperCase().equals(PROPERTIES_ELEMENT))
            return null;
        return (Element)node;            
    }

}
