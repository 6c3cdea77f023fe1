/*
 * Persistent record for a master template row in XWCMMASTER, keyed by MASTERID. Its name,
 * description, package file name, preview picture file name and master type are held as
 * properties. The constants define two numbering schemes: MASTER_INDEX, MASTER_OUTLINE and
 * MASTER_DETAIL with their display labels, and the MASTER_TYPE_ values stored in MASTERTYPE.
 * isValid and insert guard writes, and the static finders load a master by id or by key.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Master extends CMSObj 
{
	public static final int OBJ_TYPE = 372149948;
	public static final String DB_TABLE_NAME = "XWCMMASTER";
	public static final String DB_ID_NAME = "MASTERID";
	
	public static final int MASTER_INDEX	  = 1;//挂在首页的基准模板
	public static final String MASTER_INDEX_DESC	= "首页基准模板";
	public static final int MASTER_OUTLINE	  = 2;//分类首页的基准模板
	public static final String MASTER_OUTLINE_DESC	= "分类首页模板";
	public static final int MASTER_DETAIL	  = 3;//文档页的基准模板
	public static final String MASTER_DETAIL_DESC	= "文档页面模板";
	/**
	 * These are the values stored in MASTERTYPE. MASTER_TYPE_INDEX and MASTER_INDEX are both 1,
	 * but MASTER_TYPE_DETAIL is 2 while MASTER_DETAIL is 3, so the two sets cannot be swapped for
	 * each other.
	 */
	public static final int MASTER_TYPE_INDEX	  = 1;//挂在首页的基准模板
	public static final int MASTER_TYPE_DETAIL	  = 2;//文档页的基准模板
	public static final int MASTER_TYPE_OLD	  = 0;//原有母板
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
	
	/*属性getter setter*/
	public String getMName()
	{
		return getPropertyAsString("MNAME");
	}

	public boolean setMName(String mName) throws WCMException
	{
		return setProperty("MNAME", mName);
	}

	public int getMasterType()
	{
		// An unset MASTERTYPE reads as MASTER_TYPE_OLD (0), so this getter cannot tell an unset
		// value from an explicit 0.
		return getPropertyAsInt("MASTERTYPE", MASTER_TYPE_OLD);
	}

	public boolean setMasterType(int masterType) throws WCMException
	{
		return setProperty("MASTERTYPE", masterType);
	}
	public String getMDesc()
	{
		return getPropertyAsString("MDESC");
	}

	public boolean setMDesc(String mDesc) throws WCMException
	{
		return setProperty("MDESC", mDesc);
	}
	public String getFileName()
	{
		return getPropertyAsString("FILENAME");
	}

	public boolean setFileName(String fileName) throws WCMException
	{
		return setProperty("FILENAME", fileName);
	}
	public String getPicFileName()
	{
		return getPropertyAsString("PICFILENAME");
	}

	public boolean setPicFileName(String picFileName) throws WCMException
	{
		return setProperty("PICFILENAME", picFileName);
	}

	/**
	 * A new master needs only the preview picture, failing with 1106 when it is absent. An
	 * unchanged existing master fails with 1107.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			if (getProperty("PICFILENAME") == null)
			{
				throw new WCMException(1106,
						"属性PicFileName没有设置(Master.isValid)");
			}
		}		
		else if (isModified() == false)
		{
			throw new WCMException(1107,
					"对象属性没有更改(Master.isValid)");
		}

		return true;
	}
	
	public void insert(com.calbedor.cms.auth.persistent.User user) throws WCMException
	{
		// Skips the write silently unless the object is new and has changed properties.
		if (isAddMode() && isModified())
			super.insert(user);
	}

	public static final Master findById(int id) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (id <= 0)
			return null;
		return (Master) BaseObj.findById(Master.class, id);
	}

	public static final Master createNewInstance() throws WCMException {
		return (Master) BaseObj.createNewInstance(Master.class);
	}

	public static final Master findByKey(Object uuid) throws WCMException {
		return (Master) BaseObj.findByKey(Master.class, uuid);
	}

	
}
