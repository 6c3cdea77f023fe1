/*
 * Persists one cell of a region grid as a CMSObj row. Document, record, title, appendix, channel,
 * region, row and cell index are stored as named properties, and each int getter falls back to 0.
 * isValid requires the four placement properties on new objects and rejects updates that change
 * nothing. insert only reaches the base class for a new object with modified properties. The
 * static finders wrap the generic BaseObj lookups and cast the result to this class.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class CellInfo extends CMSObj
{
	public static final int OBJ_TYPE = 676972948;

	public static final String DB_TABLE_NAME = "XWCMCELLINFO";

	public static final String DB_ID_NAME = "CELLINFOID";

	@Override
	public String getDbTableName()
	{

		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{

		return DB_ID_NAME;
	}

	@Override
	public int getWCMType()
	{

		return OBJ_TYPE;
	}

	public int getDocId()
	{
		// Because a missing property falls back to 0, a result of 0 cannot tell "unset" apart from
		// a stored zero; every int getter here has the same behaviour.
		return getPropertyAsInt("DOCID", 0);
	}

	public boolean setDocId(int docId) throws WCMException
	{
		return setProperty("DOCID", docId);
	}

	public int getRecId()
	{
		return getPropertyAsInt("RECID", 0);
	}

	public boolean setRecId(int recID) throws WCMException
	{
		return setProperty("RECID", recID);
	}

	public String getDocTitle()
	{
		return getPropertyAsString("DOCTITLE");
	}

	public boolean setDocTitle(String docTitle) throws WCMException
	{
		return setProperty("DOCTITLE", docTitle);
	}

	public int getAppendixId()
	{
		return getPropertyAsInt("APPENDIXID", 0);
	}

	public boolean setAppendixId(int appendixId) throws WCMException
	{
		return setProperty("APPENDIXID", appendixId);
	}

	public boolean setChnlId(int channelId) throws WCMException
	{
		return setProperty("CHNLID", channelId);
	}

	public int getChnlId()
	{
		return getPropertyAsInt("CHNLID", 0);
	}

	public int getRegionInfoId()
	{
		return getPropertyAsInt("REGIONINFOID", 0);
	}

	public boolean setRegionInfoId(int regionInfoId) throws WCMException
	{
		return setProperty("REGIONINFOID", regionInfoId);
	}

	public int getRowIndex()
	{
		return getPropertyAsInt("ROWINDEX", 0);
	}

	public boolean setRowIndex(int rowIndex) throws WCMException
	{
		return setProperty("ROWINDEX", rowIndex);
	}

	public int getCellIndex()
	{
		return getPropertyAsInt("CELLINDEX", 0);
	}

	public boolean setCellIndex(int cellIndex) throws WCMException
	{
		return setProperty("CELLINDEX", cellIndex);
	}

	/**
	 * 判断该对象属性是否设置完整
	 * 
	 * @return
	 * @throws WCMException
	 */
	@Override
	public boolean isValid() throws WCMException
	{
		// For a new object, DOCID, REGIONINFOID, ROWINDEX and CELLINDEX are each checked only
		// against null, so a value explicitly set to 0 passes. Title, record, channel and appendix
		// are optional.
		if (isAddMode())
		{// 插入
			if (getProperty("DOCID") == null)
			{
				throw new WCMException(1106,
						"属性DocId没有设置(CellInfo.isValid)");
			}
			if (getProperty("REGIONINFOID") == null)
			{
				throw new WCMException(1106,
						"属性RegionInfoId没有设置(CellInfo.isValid)");
			}
			if (getProperty("ROWINDEX") == null)
			{
				throw new WCMException(1106,
						"属性RowIndex没有设置(CellInfo.isValid)");
			}
			if (getProperty("CELLINDEX") == null)
			{
				throw new WCMException(1106,
						"属性CellIndex没有设置(CellInfo.isValid)");
			}
		}
		else if (!isModified())
		{
			// An existing object with no modified properties throws error 1107 instead of
			// returning false, so callers must catch it.
			throw new WCMException(1107,
					"对象属性没有更改(CellInfo.isValid)");
		}
		return true;
	}

	@Override
	public void insert(User user) throws WCMException
	{
		// Does nothing, with no error, for an existing object or for a new object with nothing
		// set.
		if (isAddMode() && isModified())
		{
			super.insert(user);
		}
	}

	public static final CellInfo findById(int cellInfoId) throws WCMException
	{
		// Ids of zero or below return null without any lookup.
		if (cellInfoId <= 0)
			return null;
		return (CellInfo) BaseObj.findById(CellInfo.class, cellInfoId);
	}

	public static final CellInfo createNewInstance() throws WCMException
	{
		return (CellInfo) BaseObj.createNewInstance(CellInfo.class);
	}

	public static final CellInfo findByKey(Object value) throws WCMException
	{
		return (CellInfo) BaseObj.findByKey(CellInfo.class, value);
	}
}
