package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 基于XML格式的参数项：一个XML元素，参数的各项属性是元素的属性（名字=值）。
 * 子类用getPropertyAsString/setPropertyWithString读写属性，并可以重载
 * validXMLElement（读入前检查元素）和validValue（读入后检查属性值）。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class Parameter {

	/** 属性名（小写）-&gt; 值，保持读入的顺序 */
	private Map m_mapProperties = new LinkedHashMap();

	public Parameter() {
	}

	/**
	 * 取得属性值，没有时返回null
	 */
	public String getPropertyAsString(String _sName) {
		if (_sName == null) {
			return null;
		}
		// Keys are stored lowercased, so lookups ignore case; the name is not trimmed here,
		// although setPropertyWithString trims it.
		return (String) m_mapProperties.get(_sName.toLowerCase());
	}

	/**
	 * 取得整数属性值，没有或不是整数时返回缺省值
	 */
	public int getPropertyAsInt(String _sName, int _nDefault) {
		String sValue = getPropertyAsString(_sName);
		if (sValue == null || sValue.trim().length() == 0) {
			return _nDefault;
		}
		try {
			// The value is trimmed first, so " 12 " gives 12; "1.5" or a number outside the int
			// range gives the default.
			return Integer.parseInt(sValue.trim());
		} catch (NumberFormatException e) {
			return _nDefault;
		}
	}

	/**
	 * 设置属性值；值为null时去掉这个属性
	 * @return 名字有效时返回true
	 */
	public boolean setPropertyWithString(String _sName, String _sValue) {
		if (_sName == null || _sName.trim().length() == 0) {
			return false;
		}
		// "Name " and "name" share one key; a later value replaces the earlier one and keeps its
		// place in the order.
		String sKey = _sName.trim().toLowerCase();
		if (_sValue == null) {
			m_mapProperties.remove(sKey);
		} else {
			m_mapProperties.put(sKey, _sValue);
		}
		return true;
	}

	/**
	 * 从XML元素读入参数：检查元素，读入全部属性，再检查属性值
	 */
	public boolean fromXML(Element _element) throws WCMException {
		if (_element == null) {
			throw new WCMException(10, I18NMessage.get(Parameter.class, "Parameter.label1", "没有指定参数的XML节点!"));
		}
		// The element is checked before the old properties are cleared, so a rejection here leaves
		// them intact; a failure in validValue comes after they were replaced.
		validXMLElement(_element);
		m_mapProperties.clear();
		for (Iterator it = _element.attributeIterator(); it.hasNext();) {
			Attribute oAttribute = (Attribute) it.next();
			setPropertyWithString(oAttribute.getName(), oAttribute.getValue());
		}
		validValue();
		return true;
	}

	/**
	 * 把参数写成名为_sTagName的XML元素
	 */
	public Element toXML(String _sTagName) {
		Element element = DocumentHelper.createElement(_sTagName);
		for (Iterator it = m_mapProperties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Attribute names come out lowercased, not with the spelling they were read with.
			element.addAttribute((String) entry.getKey(), (String) entry.getValue());
		}
		return element;
	}

	/**
	 * 读入前检查XML元素，缺省不检查
	 */
	protected void validXMLElement(Element _element) throws WCMException {
	}

	/**
	 * 读入后检查属性值，缺省不检查
	 */
	protected void validValue() throws WCMException {
	}

	@Override
	public String toString() {
		return getClass().getName() + m_mapProperties;
	}
}
