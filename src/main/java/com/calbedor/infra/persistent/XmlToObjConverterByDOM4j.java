/*
 * Builds XmlObject trees of BaseObj instances from XML, choosing each object's class from tag
 * names registered beforehand with registPersistentObj. A root that carries PROPERTIES is one
 * object; otherwise every other child element of the root is one. For each object, convert fills a
 * BaseObj from the PROPERTIES fields, and fromChildren turns nested group elements into arrays of
 * further objects. Import types 2 and 3 require objects with a positive id to exist already, and
 * fields that fail with error 1101 are left unset.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDOM4jHelper;
import com.calbedor.infra.util.CMyString;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XmlToObjConverterByDOM4j {
	
	private static Logger logger = Logger.getLogger(XmlToObjConverterByDOM4j.class);

	/**
	 * Stays null until the first registration; getBaseObjClass throws while it is null, and
	 * afterwards returns null for any unknown tag.
	 */
	private Map m_mTagClassMap = null;

	private static final String PROPERTIES_ELEMENT = "PROPERTIES";

    /**
     * 导入到系统如何处理
     */
    private int m_nImportType = 1;
    
    private String m_sXmlEncoding = "utf-8";

	/**
	 * Values 2 and 3 switch convert to loading existing objects; every other value creates new
	 * ones.
	 */
	public XmlToObjConverterByDOM4j(int _nImportType) {
		m_nImportType = _nImportType;
	}

	public void registPersistentObj(String _sTagName, Class _releatClazz) {
		if (m_mTagClassMap == null) {
			m_mTagClassMap = new HashMap();
		}
		m_mTagClassMap.put(_sTagName, _releatClazz);
	}

    /**
     * 注册持久化对象之后, 开始转换成对象结构
     */
    public XmlObject[] convertXml(String _sXmlFile, String _sXslFile, String _sFieldsList) throws WCMException {
    	Element rootElement = CMyDOM4jHelper.buildXmlFile(_sXmlFile, _sXslFile);
    
    	// Only an exact-case PROPERTIES child marks the root as a single object.
    	if (rootElement.element(PROPERTIES_ELEMENT) == null)
		{
			return convertToObjs(rootElement, _sFieldsList);
		}
		else
        {
			return new XmlObject[] { convertToObj(rootElement, _sFieldsList) };
        }
	}
    
    /**
     * 注册持久化对象之后, 开始转换成对象结构
     */
    public XmlObject[] convertXml(String _sXMLContent, String _sFieldsList) throws WCMException {
    	Element rootElement = null;
    	try {
    		// 禁止解析外部实体
    		SAXReader reader = new SAXReader();
    		// External general and parameter entities and external DTD loading are disabled, so
    		// only the passed string is read.
    		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		rootElement = reader.read(new StringReader(_sXMLContent)).getRootElement();
		} catch (Exception e) {
			// The whole XML content is appended to the message of any parse or setup failure.
			throw new WCMException(I18NMessage.get(XmlToObjConverterByDOM4j.class,"XmlToObjConverterByDOM4j.label1","解析XML出现异常！\n") + _sXMLContent, e);
		}

		/*********************************************************
		 * 根节点下没有PROPERTIES时, 按多个对象处理
		 *********************************************************/
		if (rootElement.element(PROPERTIES_ELEMENT) == null) {
			return convertToObjs(rootElement, _sFieldsList);
		} else {
            return new XmlObject[] { convertToObj(rootElement, _sFieldsList) };
        }
	}

	private XmlObject[] convertToObjs(Element _rootElement,String _sFieldsList) throws WCMException {
		// Non-element nodes such as whitespace text are counted here too, but findChildElement
		// returns null for them, so they add nothing.
		int nNodeCount = _rootElement.nodeCount();
		XmlObject[] pXMLObjects = new XmlObject[0];
		Element eleChild = null;
		for (int i = 0; i < nNodeCount; i++) {
			eleChild = findChildElement(_rootElement, i);
			if (eleChild != null) {
				// fromXmlElement throws when this child lacks PROPERTIES, so one bad child fails
				// the entire call.
				pXMLObjects = addNewXMLObject(pXMLObjects, fromXmlElement(eleChild,_sFieldsList));
			}
		}
		return pXMLObjects;
	}

	/**
	 * 查找指定位置的子元素, 跳过非元素节点和PROPERTIES节点
	 */
	private Element findChildElement(Element _parentElement, int _nChildIndex) {
		return findChildElement(_parentElement,_nChildIndex,true);
	}
	
	private Element findChildElement(Element _parentElement, int _nChildIndex, boolean _bExcludePropertiesNode) {
		Node node = _parentElement.node(_nChildIndex);
		// 非Element是跳过此异常标签
		if (!(node instanceof Element)){
			return null;
		}
		// 是PROPERTIES是跳过此标签
		if (_bExcludePropertiesNode && node.getName().toUpperCase().equals(PROPERTIES_ELEMENT)) return null;
		Element eleChild = (Element) node;
		return eleChild;
	}

	private XmlObject convertToObj(Element _rootElement, String _sFieldsList) throws WCMException {
		return fromXmlElement(_rootElement, _sFieldsList);
	}
	
	/**
	 * 从Element分析成一个XML对象, 包括当前基类要处理的对象，和孩子要处理的对象
	 */
	private XmlObject fromXmlElement(Element _element, String _sFieldsList) throws WCMException {
		String sTagName = _element.getName();
		// PROPERTIES不存在, 则不知道如何处理当前的数据
		Element eleProperties = _element.element(PROPERTIES_ELEMENT);
		if (eleProperties == null) {
			logger.error("The XML of element:\n" + _element.asXML());
			throw new WCMException(150,I18NMessage.get(XmlToObjConverterByDOM4j.class,"XmlToObjConverterByDOM4j.label2","XML文件中没有")+PROPERTIES_ELEMENT+I18NMessage.get(XmlToObjConverterByDOM4j.class,"XmlToObjConverterByDOM4j.label3","节点!"));
		}

		// 获取当前对象的XML对象容器
		XmlObject currXmlObj = new XmlObject();
		// 分析当前对象的节点的值
		Class clazz = getBaseObjClass(sTagName);
		// A tag with no registered class still yields an XmlObject, one without a current object,
		// and its groups are still walked.
		if (clazz != null) {
			currXmlObj.setCurrentObj(convert(_element.element(PROPERTIES_ELEMENT), _sFieldsList, clazz));
		}

		// 处理当前对象的孩子对象
		Element eleChild = null;
		int nNodeCount = _element.nodeCount();
		for (int i = 0; i < nNodeCount; i++) {
			eleChild = findChildElement(_element, i);
			if (eleChild != null)
				currXmlObj.addChild(eleChild.getName(), fromChildren(eleChild));
		}
		return currXmlObj;
	}

	/**
	 * Element的下层是多个同名称的节点,则存在转化成XML Object的数组
	 * 
	 */
	private XmlObject[] fromChildren(Element _eleChild) throws WCMException {
		XmlObject[] arXmlObjs = new XmlObject[0];
		Element eleChild = null;
		int nNodeCount = _eleChild.nodeCount();
		for (int i = 0; i < nNodeCount; i++) {
			eleChild = findChildElement(_eleChild, i);
			if (eleChild != null)
				arXmlObjs = addNewXMLObject(arXmlObjs, fromXmlElement(eleChild,
						null));
		}
		return arXmlObjs;
	}

	private Class getBaseObjClass(String _sTagName) throws WCMException {
		if (m_mTagClassMap == null) throw new WCMException(150,"finish register first!");
		return (Class) m_mTagClassMap.get(_sTagName);
	}

	// 将某一个节点的信息转成对象信息.
	private BaseObj convert(Element _eleProperties, String _sFieldsList, Class _clazz) throws WCMException {
		BaseObj currObj = BaseObj.createNewInstance(_clazz);

		int nId = 0;
		// The id comes from the element named by the class's id field; empty text means 0, and
		// non-numeric text raises NumberFormatException from parseInt.
		Element eleChild = _eleProperties.element(currObj.getIdFieldName());
		if (eleChild != null) {
			String sValue = eleChild.getTextTrim();
			if (sValue != null && sValue.length() > 0)
				nId = Integer.parseInt(sValue);
		}

		// 如果这个对象的编号已经大于了0,则需要加以处理--
		if (nId > 0) {
			switch (m_nImportType) {
			case 2:
			case 3:
				// For types 2 and 3, the stored object must exist; otherwise a WCMException naming
				// the id ends the conversion, so nothing is created for an unknown id.
				currObj = BaseObj.findById(_clazz, nId);
				if (currObj == null) {
					throw new WCMException(I18NMessage.get(XmlToObjConverterByDOM4j.class,"XmlToObjConverterByDOM4j.label4","指定的对象[") + nId + I18NMessage.get(XmlToObjConverterByDOM4j.class,"XmlToObjConverterByDOM4j.label5","]没有找到！"));
				}
				break;
			default:
				break;
			}
		}

		// A non-empty list restricts the fields to the named ones and decodes their text; an empty
		// or null list takes every field as raw text.
		if (_sFieldsList != null && _sFieldsList.length() > 0) {
			// Tokens are split on commas only, and empty tokens are dropped, so "a,,b" gives a and
			// b; a token with a space never matches an element name.
			Enumeration enumKeys = new StringTokenizer(_sFieldsList, ",");
			String sName = null;
			while (enumKeys.hasMoreElements()) {
				sName = (String) enumKeys.nextElement();
				eleChild = _eleProperties.element(sName);
				// Every named element that is present is applied, after decodeForCDATA.
				if (eleChild != null) {
					String sValue = eleChild.getText();
					setProperty(currObj, sName, CMyString.decodeForCDATA(sValue));
				}
			}
		} else {
			String sName = null;
			Element eleChild2 = null;
			int nNodeCount = _eleProperties.nodeCount();
			for (int i = 0; i < nNodeCount; i++) {
				// Passing false here keeps a field whose name is PROPERTIES.
				eleChild2 = findChildElement(_eleProperties, i,false);
				if (eleChild2 != null) {
					sName = eleChild2.getName();
					// The raw text is used, untrimmed and without CDATA decoding.
					String sValue = eleChild2.getText();
					setProperty(currObj, sName, sValue);
				}
			}
		}
		return currObj;
	}

	/**
	 * 设置字段值，对脏数据（数据库中数据类型）做容错处理
	 * @param _currObj	目标对象
	 * @param _sName	字段名
	 * @param _sValue	值
	 * @throws WCMException
	 */
	protected void setProperty(BaseObj _currObj, String _sName, String _sValue)
			throws WCMException {
		try {
			_currObj.setPropertyWithString(_sName, _sValue);
		} catch (WCMException e) {
			// An error numbered 1101 is swallowed, leaving that field as it already was on the
			// object; every other error is rethrown.
			if (e.getErrNo() != 1101) {
				throw e;
			}
		}
	}

    public String getXmlEncoding() {
        return m_sXmlEncoding;
    }

    public void setXmlEncoding(String _sXmlEncoding) {
        m_sXmlEncoding = _sXmlEncoding;
    }

    private XmlObject[] addNewXMLObject(XmlObject[] _pXMLObjects,
			XmlObject xmlObject) {
		int nOldLength = _pXMLObjects.length;
		// The array is reallocated one slot larger on each append, with old entries copied first.
		// For example, from length 3 the new item lands at index 3 of a length-4 array.
		XmlObject[] pTemp = new XmlObject[nOldLength + 1];
		if (nOldLength > 0) {
			System.arraycopy(_pXMLObjects, 0, pTemp, 0, nOldLength);
		}
		pTemp[nOldLength] = xmlObject;
		return pTemp;
	}

}
