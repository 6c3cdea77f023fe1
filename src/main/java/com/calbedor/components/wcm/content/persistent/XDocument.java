/*
 * Generic CMSObj whose table and id column come from setTableName and setIdName at runtime, so
 * both must be set before anything queries the table by those names. Its WCM type is 0 and isValid
 * returns false.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/***********************************************************************************
 * 通用文档对象，表名和ID字段名在运行时指定
 *
 */
public class XDocument extends CMSObj
{
	public String getDbTableName() {
		return m_sDbName;
	}
	
	public String getIdFieldName() {
		return m_sIdName;
	}
	
	public int getWCMType() {
		return 0;
	}

	public boolean isValid() throws WCMException {
		return false;
	}
	
	public boolean setProperty(String sName, Object oValue) throws WCMException
	{
		// Only new objects accept properties; any other state throws. Names are upper-cased, so
		// "title" and "TITLE" set the same key.
		if (isAddMode() == false)
			throw new WCMException(I18NMessage.get(XDocument.class, "XDocument.label1", "对象未锁定(") + this.getClass().getName() + ".setProperty(" + sName + ")");
		sName = sName.toUpperCase();
		((isAddMode()) ? getProperties(true) : getNewProperties()).put(sName, oValue);
		return true;
	}
	
	public void setId(int nId)
	{
		id = nId;
	}

	public void setIdName(String sIdName) 
	{
		m_sIdName = sIdName;
	}

	public void setTableName(String sTableName) 
	{
		m_sDbName = sTableName;
	}

	///////////////// private information
	private String m_sDbName;
	private String m_sIdName;
}
