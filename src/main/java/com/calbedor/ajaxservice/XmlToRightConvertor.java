/*
 * Converts XML into persistent right objects: the WCMRIGHT element maps to Right, and RIGHTVALUE
 * text becomes a RightValue result before it is set; every other property goes through the base
 * converter.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlToObjConverter;

public class XmlToRightConvertor extends XmlToObjConverter{

	public XmlToRightConvertor(int workMode)
	{
		super(workMode);
		registPersistentObj("WCMRIGHT",Right.class);
	}
	
	// RIGHTVALUE 属性需先转换为权限值再设置
	@Override
	protected void setProperty(BaseObj obj, String property, String value)
			throws WCMException
	{
		// The property name is matched ignoring case, and the value RightValue produces is stored
		// instead of the raw string.
		if(property.equalsIgnoreCase("RIGHTVALUE"))
		{
			RightValue rv = new RightValue(value);
			obj.setProperty(property,rv.getValue());
			return;
		}
		super.setProperty(obj, property, value);
	}

}
