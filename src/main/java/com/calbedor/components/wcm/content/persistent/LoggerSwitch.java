/*
 * Persists one WCMLOGGER row that names a logger class, gives a description and holds an on/off
 * state of 0 or 1. The setters ignore unacceptable input quietly rather than throwing, so a
 * caller's value can be dropped without notice. isValid requires only a class name and reports
 * failure by returning false.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 此类为Logger开关类，用来增加或者移除已定义的Logger
 */
public class LoggerSwitch extends CMSObj
{
	/**
	 * <b>管理类型标识</b>
	 */
	public static final int OBJ_TYPE = 900;

	/**
	 * <b>数据库表名</b>
	 */
	public static final String DB_TABLE_NAME = "WCMLOGGER";

	/**
	 * <b>ID字段的数据库字段名</b>
	 */
	public static final String DB_ID_NAME = "LOGGERID";

	//------------------------------------------------------------
	/**
	 * <b>日志对应的className的数据库字段名</b>
	 */
	public static final String DB_CLASSNAME = "CLASSNAME";

	/**
	 * <b>日志类描述的数据库字段名</b>
	 */
	public static final String DB_CLASSDESC = "CLASSDESC";

	/**
	 * <b>该Logger是否存在的数据库字段名</b>
	 */
	public static final String DB_STATUS = "STATE";

	// =============================================
	// 以下是与本对象内存相关的一些声明
	// =============================================
	public boolean bAddMode=true;

	/**
	 * <b>获取数据库表名</b>
	 * @return 数据库表名
	 */
	public String getDbTableName(){
		return DB_TABLE_NAME;
	}

	/**
	 * <b>获取该对象ID的数据库字段名</b>
	 * @return ID字段的数据库字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * <b>获取该对象在数据库中的管理标识</b>
	 * @return  该对象在数据库中的管理标识
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public void setLoggerClassName(String className) throws WCMException
	{
		// Names without a dot are ignored. For example, "Foo" leaves the property unchanged, while
		// "a.Foo" is stored.
		if(className != null && className.indexOf(".") >=0)
			setPropertyWithString(DB_CLASSNAME,className);
	}

	public void setLoggerDesc(String desc) throws WCMException
	{
		// A null description is ignored, but an empty string is stored.
		if(desc == null)
			return;
		setPropertyWithString(DB_CLASSDESC,desc);
	}

	public void setLoggerState(int state) throws WCMException
	{
		// Out-of-range values are dropped. For example, 2 or -1 leaves the previous state in
		// place.
		if(state > 1 || state < 0)	//state只能取两个数字 0/1
			return;
		setProperty(DB_STATUS,state);
	}

	public String getLoggerClassName()
	{
		return getPropertyAsString(DB_CLASSNAME);
	}

	public String getLoggerDesc()
	{
		return getPropertyAsString(DB_CLASSDESC);
	}

	public int getLoggerState()
	{
		// An unset state reads as 1.
		return getPropertyAsInt(DB_STATUS,1);
	}

	/**
	 * Unlike other records here, a missing class name yields false rather than an exception.
	 * Description and state are not checked.
	 */
	public boolean isValid() throws WCMException
	{
		//至少有类路径
		if(getLoggerClassName() == null)
			return false;
		return true;
	}

	/**
	 * 通过编号查找对象。
	 * @param id  该对象的ID
	 * @return  相应这个ID的对象
	 */
	public static final LoggerSwitch findById(int id)  throws WCMException
	{
		// Zero or negative ids return null without a query.
		if (id <= 0)
			return null;
		return (LoggerSwitch) BaseObj.findById(LoggerSwitch.class,id);
	}

	/**
	 * 创建一个新的对象，如果创建成功，则返回相应的对象，如果创建失败，则抛出异常。
	 */
	public static final LoggerSwitch createNewInstance() throws WCMException
	{
		// The instance comes from the plain constructor, not from BaseObj.createNewInstance.
		return new LoggerSwitch();
	}

}
