/*
 * Maps one row of the WCMRECENT table, recording that a user visited an object identified by a
 * type code and an id, through the property-based persistence inherited from CMSObj. OBJTYPE and
 * OBJID hold the visited object and are set together by setObj, while CRUSER and CRTIME, which
 * isValid requires of a new record, are filled in by insert when the caller left them empty.
 * getMaxNum supplies the per-type cap that the manager checks before adding a row or reusing one.
 */
package com.calbedor.components.wcm.recent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.config.ConfigServer;

/**
 * 最近访问的对象
 */
public class Recent extends CMSObj
{
	/**
	 * Type code that getWCMType reports for these records; it is separate from the OBJTYPE
	 * property, which stores the visited object's type.
	 */
	public static final int OBJ_TYPE = 315;
	
	public final static String DB_TABLE_NAME = "WCMRECENT";
	public final static String DB_ID_NAME = "RECENTID";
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
	* 对象类型，如频道，文档等等
	*/
	public int getObjType()
	{
		// Returns 0 when OBJTYPE has not been set.
		return getPropertyAsInt("OBJTYPE", 0);
	}

	public boolean setObjType(int nObjType)throws WCMException
	{
		return setProperty("OBJTYPE", nObjType);
	}

	/**
	 * 对象ID，如果是文档，此ID为文档ID，是频道则为频道ID
	 */
	public int getObjId()
	{
		return getPropertyAsInt("OBJID", 0);
	}

	public boolean setObjId(int nObjId)throws WCMException
	{
		return setProperty("OBJID", nObjId);
	}
	
	/**
	 * Failures throw rather than return false, so the method only ever returns true; a new record
	 * needs all four of OBJTYPE, OBJID, CRTIME and CRUSER, and a loaded record passes only if some
	 * property changed (code 1107 otherwise).
	 */
	public boolean isValid()throws WCMException
	{
		if(this.isAddMode())
		{
			if(this.getAllProperty().get("OBJTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(Recent.class, "Recent.label1", "属性ObjType没有设置(Recent.isValid)"));
			if(this.getAllProperty().get("OBJID") == null)
				throw new WCMException(1106, I18NMessage.get(Recent.class, "Recent.label2", "属性ObjId没有设置(Recent.isValid)"));
			if(this.getAllProperty().get("CRTIME") == null)
				throw new WCMException(1106, I18NMessage.get(Recent.class, "Recent.label3", "属性CrTime没有设置(Recent.isValid)"));
			if(this.getAllProperty().get("CRUSER") == null)
				throw new WCMException(1106, I18NMessage.get(Recent.class, "Recent.label4", "属性CrUser没有设置(Recent.isValid)"));
		}
		else if( !this.isModified() )
		{
			throw new WCMException(1107, I18NMessage.get(Recent.class, "Recent.label5", "对象属性没有更改(Recent.isValid)"));
		}
		return true;
	}
	
	/**
	 * 插入操作，仅在新增模式下执行
	 */
	public void insert(User loginUser) throws WCMException
	{
		// Outside add mode, or with no property map, nothing is written, so calling insert on a
		// loaded record is silently ignored.
		if (this.isAddMode() && this.getAllProperty() != null)
		{
			// A creator or time set by the caller is kept; only missing ones are filled from
			// loginUser and setCrTime.
			if (this.getAllProperty().get("CRUSER") == null)
			{
				this.setCrUser(loginUser);
			}
			if (this.getAllProperty().get("CRTIME") == null)
			{
				this.setCrTime();
			}
			 
			super.insert(loginUser);
		}
	}	

	public final static Recent findById(int nId) throws WCMException
	{
		// Non-positive ids return null without a lookup.
		if (nId <= 0)
		{
			return null;
		}
		return (Recent) BaseObj.findById(Recent.class, nId);
	}

	/**
	 * 创建新的Recent实例
	 */
	public final static Recent createNewInstance() throws WCMException
	{
		return (Recent) BaseObj.createNewInstance(Recent.class);
	}

	public final static Recent findByKey(Object params) throws WCMException
	{
        return (Recent) BaseObj.findByKey(Recent.class, params);
	}
	
	/**
	 * 最近访问对象的最大记录数
	 */
	static private int MAX_RECENT_NUM = -1;
	static private int MAX_RECENT_DEFAULT = 10;
	/**
	 * A positive MAX_RECENT_NUM is returned directly; otherwise the init property is read on each
	 * call, so "25" gives 25, while a missing, empty or non-numeric value such as "abc" gives 10,
	 * and a parsed 0 or negative number is returned as is.
	 */
	public static int getMaxNum()
	{
		if(MAX_RECENT_NUM > 0)
			return MAX_RECENT_NUM;
		final String snWidth = ConfigServer.getServer().getInitProperty("MAX_RECENT_NUM");
		if (snWidth == null || snWidth.length() == 0)
			return MAX_RECENT_DEFAULT;
		try
		{
			return Integer.parseInt(snWidth);
		} catch (Exception ex)
		{
			return MAX_RECENT_DEFAULT;
		}
	}
	/**
	 * With && the id is not written if setting the type returns false.
	 */
	public boolean setObj(CMSObj obj) throws WCMException
	{
		return setProperty("OBJTYPE", obj.getWCMType()) 
			&& setProperty("OBJID", obj.getId());

	}
}
