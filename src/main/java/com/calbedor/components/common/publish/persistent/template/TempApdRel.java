package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 模板与模板附件的关联（WCMTEMPAPDREL的一行：TEMPID, APPENDIXID）。
 */
public class TempApdRel extends CMSObj
{
	public static final int OBJ_TYPE = 958;
	public static final String DB_TABLE_NAME = "WCMTEMPAPDREL";
	public static final String DB_ID_NAME = "RECID";

	/**
	 * Ids of zero or below return null without a database lookup.
	 */
	public static final TempApdRel findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
			return null;

		return (TempApdRel) BaseObj.findById(TempApdRel.class, _nId);
	}

	public static final TempApdRel createNewInstance() throws WCMException
	{
		return (TempApdRel) BaseObj.createNewInstance(TempApdRel.class);
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * Only new records are checked, and both TEMPID and APPENDIXID must be set; an existing record
	 * always passes.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			if (getProperty("TEMPID") == null)
				throw new WCMException(1106, I18NMessage.get(TempApdRel.class, "TempApdRel.label1", "属性TempId没有设置"));
			if (getProperty("APPENDIXID") == null)
				throw new WCMException(1106, I18NMessage.get(TempApdRel.class, "TempApdRel.label2", "属性AppendixId没有设置"));
		}
		return true;
	}

	/**
	 * An unset id reads as 0 here and in getTempAppendixId.
	 */
	public int getTemplateId()
	{
		return getPropertyAsInt("TEMPID", 0);
	}

	public boolean setTemplateId(int _nTemplateId) throws WCMException
	{
		return setProperty("TEMPID", _nTemplateId);
	}

	public int getTempAppendixId()
	{
		return getPropertyAsInt("APPENDIXID", 0);
	}

	public boolean setTempAppendixId(int _nAppendixId) throws WCMException
	{
		return setProperty("APPENDIXID", _nAppendixId);
	}
}
