/*
 * Declares lookups of the extension attributes attached to a content object: one attribute by its
 * name, or every attribute of the object.
 */
package com.calbedor.gov.common;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.common.persistent.ExtAttribute;
import com.calbedor.gov.common.persistent.ExtAttributes;
import com.calbedor.infra.common.WCMException;

public interface IGovExtAttributeMgr {
	/**
	 * 根据对象及属性名查找扩展属性
	 */
	public ExtAttribute findExtAttributeByObjAndName(
			CMSObj cmsObj, String attributeName) throws WCMException;

	/**
	 * 根据对象查找扩展属性
	 */
	public ExtAttributes findExtAttributeByObj(CMSObj cmsObj)
			throws WCMException;
}
