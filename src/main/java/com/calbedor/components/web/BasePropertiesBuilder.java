package com.calbedor.components.web;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 把一个对象的属性整理成"大写属性名 -> 属性值（字符串）"的Map，供字段HTML片段的替换使用；
 * 子类可在build的结果上加入其他内容（如字段的显示名）
 */
public class BasePropertiesBuilder
{
	protected BaseObj m_oObj;

	public BasePropertiesBuilder(BaseObj _oObj)
	{
		m_oObj = _oObj;
	}

	/**
	 * @return 对象的属性，键为大写的属性名，值为属性值的字符串（空值为""）
	 * @throws WCMException
	 */
	public Map build() throws WCMException
	{
		Map mProperties = new HashMap();
		// A null object or property table gives an empty map, never null.
		if (m_oObj == null)
			return mProperties;
		Hashtable htProperties = m_oObj.getAllProperty();
		if (htProperties == null)
			return mProperties;
		for (Iterator iter = htProperties.keySet().iterator(); iter.hasNext();)
		{
			// Keys are upper-cased, so names differing only in case collapse into one entry and
			// the one iterated last wins.
			String sName = String.valueOf(iter.next());
			String sValue = m_oObj.getPropertyAsString(sName);
			mProperties.put(sName.toUpperCase(), sValue == null ? "" : sValue);
		}
		return mProperties;
	}
}
