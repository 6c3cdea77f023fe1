package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * SearchTask 的对象定义  
 */

public class SearchTask extends CMSObj
{
	/**
	 * Type code returned by getWCMType; it identifies this class of object and must not collide
	 * with the code of any other persistent class.
	 */
	public static final int OBJ_TYPE = 1123194884;

	public static final String DB_TABLE_NAME = "XWCMSEARCHTASK";

	public static final String DB_ID_NAME = "SEARCHTASKID";

	/**
	 * 取得对象存储表的名称(实现BaseObj)
	 * @return 对象存储表的名称
	 */
    public String getDbTableName()
	{
		return DB_TABLE_NAME;
    }
	
	/**
	 * 取得唯一标识的字段名称
	 * @return 唯一标识的字段名称
	 */
    public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 取得对象类型常量(实现BaseObj)
	 * @return 对象类型常量
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}
	
	/**
	 * 取得 任务名
	 * <br> * [数据库字段] TNAME
	 * <br> * [非空] true
	 * @return 任务名
	 */
	public String getName()
	{
		return getPropertyAsString("TNAME");
	}

	/**
	 * 设置 任务名
	 * <br> * [数据库字段] TNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setName(String value) throws WCMException
	{
		return setProperty("TNAME", value);
	}	

	/***
	 * 取得TRS Server
	 * @return
	 * @throws WCMException
	 */
	public TRSServer getTRSServer() throws WCMException
	{
		// The missing-server error is thrown here so callers never get null; an unset TRSERVERID
		// reads as 0, and findById returns null for any id at or below 0, so it fails the same
		// way.
		TRSServer oTRSServer = TRSServer.findById(getTRServerId());
		if(oTRSServer == null) throw new WCMException("指定的TRSServer不存在[ID="+getTRServerId()+"]");
		return oTRSServer;
	}
	
	/**
	 * 取得 TRS Server的ID
	 * <br> * [数据库字段] TRSERVERID
	 * <br> * [非空] true
	 * @return TRS Server的ID
	 */
	public int getTRServerId()
	{
		// An unset or null TRSERVERID reads as 0, which findById treats as "no object".
		return getPropertyAsInt("TRSERVERID", 0);
	}

	/**
	 * 设置 TRS Server的ID
	 * <br> * [数据库字段] TRSERVERID
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setTRServerId(int value) throws WCMException
	{
		return setProperty("TRSERVERID", value);
	}	
	
	/***
	 * 取得TRS Gateway
	 * @return
	 * @throws WCMException
	 */
	public TRSGateway getTRSGateway() throws WCMException
	{
		// Same rule as getTRSServer: a missing gateway, or an unset TRSGWID that reads as 0, ends
		// in a WCMException rather than a null return.
		TRSGateway oTRSGW = TRSGateway.findById(getTRSGWId());
		if(oTRSGW == null) throw new WCMException("指定的TRSGateway不存在[ID="+getTRSGWId()+"]");
		return oTRSGW;
	}

	/**
	 * 取得 TRS Gateway的ID
	 * <br> * [数据库字段] TRSGWID
	 * <br> * [非空] true
	 * @return TRS Gateway的ID
	 */
	public int getTRSGWId()
	{
		return getPropertyAsInt("TRSGWID", 0);
	}

	/**
	 * 设置 TRS Gateway的ID
	 * <br> * [数据库字段] TRSGWID
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setTRSGWId(int value) throws WCMException
	{
		return setProperty("TRSGWID", value);
	}
	
	/**
	 * 取得 TRS网关所使用的任务名称
	 * <br> * [数据库字段] TRSGWTASKNAME
	 * @return TRS网关所使用的任务名称
	 */
	public String getTRSGWTaskName()
	{
		return getPropertyAsString("TRSGWTASKNAME");
	}

	/**
	 * 设置 TRS网关所使用的任务名称
	 * <br> * [数据库字段] TRSGWTASKNAME
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setTRSGWTaskName(String value) throws WCMException
	{
		return setProperty("TRSGWTASKNAME", value);
	}
	
	/**
	 * 取得 视图名称
	 * <br> * [数据库字段] VIEWNAME
	 * <br> * [非空] true
	 * @return 视图名称
	 */
	public String getViewName()
	{
		return getPropertyAsString("VIEWNAME");
	}

	/**
	 * 设置 视图名称
	 * <br> * [数据库字段] VIEWNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setViewName(String value) throws WCMException
	{
		return setProperty("VIEWNAME", value);
	}

	/**
	 * 取得 主表表名
	 * <br> * [数据库字段] MAINTABLENAME
	 * <br> * [非空] true
	 * @return 主表表名
	 */
	public String getMainTableName()
	{
		return getPropertyAsString("MAINTABLENAME");
	}

	/**
	 * 设置 主表表名
	 * <br> * [数据库字段] MAINTABLENAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setMainTableName(String value) throws WCMException
	{
		return setProperty("MAINTABLENAME", value);
	}
	
	/**
	 * 取得 主表主键字段名
	 * <br> * [数据库字段] MAINIDNAME
	 * <br> * [非空] true
	 * @return 主表主键字段名
	 */
	public String getMainIDName()
	{
		return getPropertyAsString("MAINIDNAME");
	}

	/**
	 * 设置 主表主键字段名
	 * <br> * [数据库字段] MAINIDNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */	
	public boolean setMainIDName(String value) throws WCMException
	{
		return setProperty("MAINIDNAME", value);
	}
	
	/**
	 * 取得 视图主键字段名
	 * <br> * [数据库字段] VIEWIDNAME
	 * <br> * [非空] true
	 * @return 视图主键字段名
	 */
	public String getViewIDName()
	{
		return getPropertyAsString("VIEWIDNAME");
	}

	/**
	 * 设置 视图主键字段名
	 * <br> * [数据库字段] VIEWIDNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setViewIDName(String value) throws WCMException
	{
		return setProperty("VIEWIDNAME", value);
	}
	
	/**
	 * 取得 需要抽取的字段名
	 * <br> * [数据库字段] FIELDS
	 * <br> * [非空] true
	 * @return 需要抽取的字段名
	 */
	public String getFields()
	{
		return getPropertyAsString("FIELDS");
	}

	/**
	 * 设置 需要抽取的字段名
	 * <br> * [数据库字段] FIELDS
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */	
	public boolean setFields(String value) throws WCMException
	{
		return setProperty("FIELDS", value);
	}
	
	/**
	 * 取得 SELECT语句中的FROM部分内容
	 * <br> * [数据库字段] SFROM
	 * <br> * [非空] true
	 * @return SELECT语句中的FROM部分内容
	 */
	public String getFrom()
	{
		return getPropertyAsString("SFROM");
	}

	/**
	 * 设置 SELECT语句中的FROM部分内容
	 * <br> * [数据库字段] SFROM
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setFrom(String value) throws WCMException
	{
		return setProperty("SFROM", value);
	}

	/**
	 * 取得 SELECT语句中WHERE部分内容
	 * <br> * [数据库字段] SWHERE
	 * @return SELECT语句中WHERE部分内容
	 */
	public String getWhere()
	{
		return getPropertyAsString("SWHERE");
	}

	/**
	 * 设置 SELECT语句中WHERE部分内容
	 * <br> * [数据库字段] SWHERE
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setWhere(String value) throws WCMException
	{
		return setProperty("SWHERE", value);
	}
	
	/**
	 * 取得 视图类型
	 * <br> * [数据库字段] VIEWTYPE
	 * <br> * [非空] true
	 * @return 视图类型
	 */
	public int getViewType()
	{
		return getPropertyAsInt("VIEWTYPE", 0);
	}

	/**
	 * 设置 视图类型
	 * <br> * [数据库字段] VIEWTYPE
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */	
	public boolean setViewType(int value) throws WCMException
	{
		return setProperty("VIEWTYPE", value);
	}
	
	/**
	 * 取得 站点ID集合
	 * <br> * [数据库字段] SITEIDS
	 * @return 站点ID集合
	 */
	public String getSiteIds()
	{
		return getPropertyAsString("SITEIDS");
	}

	/**
	 * 设置 站点ID集合
	 * <br> * [数据库字段] SITEIDS
	 * @param value 值
	 * @return 是否设置成功
	 */	
	public boolean setSiteIds(String value) throws WCMException
	{
		return setProperty("SITEIDS", value);
	}
	
	//********************* BaseObj的扩展 **************************************
	/**
	 * 验证对象属性值正确性(实现BaseObj)
	 */
	public boolean isValid() throws WCMException
	{
		// On add, every field marked non-null is checked, except the optional TRSGWTASKNAME,
		// SWHERE and SITEIDS. Only null is checked, so an empty string passes.
		if(isAddMode())
		{
			if(getProperty("TNAME")==null)
				throw new WCMException(1106,"属性Name没有设置(SearchTask.isValid)");
			if(getProperty("TRSERVERID")==null)
				throw new WCMException(1106,"属性TRServerId没有设置(SearchTask.isValid)");
			if(getProperty("TRSGWID")==null)
				throw new WCMException(1106,"属性TRSGWId没有设置(SearchTask.isValid)");
			if(getProperty("VIEWNAME")==null)
				throw new WCMException(1106,"属性ViewName没有设置(SearchTask.isValid)");
			if(getProperty("MAINTABLENAME")==null)
				throw new WCMException(1106,"属性MainTableName没有设置(SearchTask.isValid)");
			if(getProperty("MAINIDNAME")==null)
				throw new WCMException(1106,"属性MainIDName没有设置(SearchTask.isValid)");
			if(getProperty("VIEWIDNAME")==null)
				throw new WCMException(1106,"属性ViewIDName没有设置(SearchTask.isValid)");
			if(getProperty("FIELDS")==null)
				throw new WCMException(1106,"属性Fields没有设置(SearchTask.isValid)");
			if(getProperty("SFROM")==null)
				throw new WCMException(1106,"属性From没有设置(SearchTask.isValid)");
			if(getProperty("VIEWTYPE")==null)
				throw new WCMException(1106,"属性ViewType没有设置(SearchTask.isValid)");
		}
		else if(!isModified())
		{
			throw new WCMException(1107,"对象属性没有更改(SearchTask.isValid)");
		}
		return true;
	}

	/**(非 Javadoc)
	 * 对象写入数据库(实现BaseObj)
	 */
	public void insert(User user) throws WCMException
	{
		// Insert reaches the base class only for a new object that has had at least one property
		// set; in every other case the call does nothing and gives no error.
		if (isAddMode() && isModified())
		{
			super.insert(user);
		}
	}
	
	public static final SearchTask findById(int id) throws WCMException
	{
		// Ids at or below 0 are never looked up, so 0 (the default for an unset id) always gives
		// null.
		if(id<=0) return null;
		return (SearchTask)BaseObj.findById(SearchTask.class,id);
	}
	
	public static final SearchTask createNewInstance() throws WCMException
	{
		return (SearchTask)BaseObj.createNewInstance(SearchTask.class);
	}
	
	public static final SearchTask findByKey(Object key) throws WCMException
	{
		return (SearchTask)BaseObj.findByKey(SearchTask.class,key);
	}
	///////////////////////////////////
	///以下为公用方法
	//////////////////////////////////
	public String getDefaultSearchName(){
		// Only view type 1 has a default search name; any other type, including the unset value 0,
		// gives null, so callers must handle null.
		switch(getViewType()){
		
			case 1: return "DOCCONTENT";
			
		}
		return null;
	}
}
