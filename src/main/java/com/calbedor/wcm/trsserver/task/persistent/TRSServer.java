package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * TRSServer 的对象定义  
 */

public class TRSServer extends CMSObj
{
	/**
	 * Type code for server objects; it is returned by getWCMType and must be unique among
	 * persistent types.
	 */
	public static final int OBJ_TYPE = 573664705;

	public static final String DB_TABLE_NAME = "XWCMTRSSERVER";

	public static final String DB_ID_NAME = "TRSSERVERID";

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
	 * 取得 服务器IP
	 * <br> * [数据库字段] IP
	 * <br> * [非空] true
	 * @return IP
	 */
	public String getIP()
	{
		return getPropertyAsString("IP");
	}

	/**
	 * 设置 IP
	 * <br> * [数据库字段] IP
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setIP(String value) throws WCMException
	{
		return setProperty("IP", value);
	}	


	/**
	 * 取得 服务器名字
	 * <br> * [数据库字段] SNAME
	 * <br> * [非空] true
	 * @return 服务器名字
	 */
	public String getSName()
	{
		return getPropertyAsString("SNAME");
	}

	/**
	 * 设置 服务器名字
	 * <br> * [数据库字段] SNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setName(String value) throws WCMException
	{
		return setProperty("SNAME", value);
	}	


	/**
	 * 取得 服务器用户名
	 * <br> * [数据库字段] SUSERNAME
	 * <br> * [非空] true
	 * @return 服务器用户名
	 */
	public String getUserName()
	{
		return getPropertyAsString("SUSERNAME");
	}

	/**
	 * 设置 服务器用户名
	 * <br> * [数据库字段] SUSERNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setUserName(String value) throws WCMException
	{
		return setProperty("SUSERNAME", value);
	}	


	/**
	 * 取得 服务器密码
	 * <br> * [数据库字段] SPASSWORD
	 * <br> * [非空] true
	 * @return 服务器密码
	 */
	public String getPassword()
	{
		return getPropertyAsString("SPASSWORD");
	}

	/**
	 * 设置 服务器密码
	 * <br> * [数据库字段] SPASSWORD
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setPassword(String value) throws WCMException
	{
		return setProperty("SPASSWORD", value);
	}	

	/**
	 * 取得 服务器端口
	 * <br> * [数据库字段] SPORT
	 * <br> * [非空] true
	 * @return 服务器端口
	 */
	public int getPort()
	{
		// An unset SPORT reads as 0.
		return getPropertyAsInt("SPORT", 0);
	}

	/**
	 * 设置 服务器端口
	 * <br> * [数据库字段] SPORT
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setPort(int value) throws WCMException
	{
		return setProperty("SPORT", value);
	}	


	
	
	/**
	 * 服务器所在库名
	 * @return
	 */
	public String getTableName()
	{
		// TABLENAME is optional and is not checked by isValid, so this may return an empty value.
		return getPropertyAsString("TABLENAME");
	}

	public boolean setTableName(String sTableName) throws WCMException
	{
		return setProperty("TABLENAME", sTableName);
	}	
	
	//********************* BaseObj的扩展 **************************************
	/**
	 * 验证对象属性值正确性(实现BaseObj)
	 */
	public boolean isValid() throws WCMException
	{
		// On add, IP, SNAME, SUSERNAME, SPASSWORD and SPORT must all be non-null; TABLENAME is not
		// required.
		if(isAddMode())
		{
			if(getProperty("IP")==null)
				throw new WCMException(1106,"属性IP没有设置(TRSServer.isValid)");
			if(getProperty("SNAME")==null)
				throw new WCMException(1106,"属性SName没有设置(TRSServer.isValid)");
			if(getProperty("SUSERNAME")==null)
				throw new WCMException(1106,"属性UserName没有设置(TRSServer.isValid)");
			if(getProperty("SPASSWORD")==null)
				throw new WCMException(1106,"属性Password没有设置(TRSServer.isValid)");
			if(getProperty("SPORT")==null)
				throw new WCMException(1106,"属性Port没有设置(TRSServer.isValid)");
		}
		else if(!isModified())
		{
			throw new WCMException(1107,"对象属性没有更改(TRSServer.isValid)");
		}
		return true;
	}

	/**(非 Javadoc)
	 * 对象写入数据库(实现BaseObj)
	 */
	public void insert(User user) throws WCMException
	{
		// Insert is a silent no-op unless the object is new and modified.
		if (isAddMode() && isModified())
		{
			super.insert(user);
		}
	}
	
	public static final TRSServer findById(int id) throws WCMException
	{
		// Ids at or below 0, including the 0 read for an unset id, return null.
		if(id<=0) return null;
		return (TRSServer)BaseObj.findById(TRSServer.class,id);
	}
	
	public static final TRSServer createNewInstance() throws WCMException
	{
		return (TRSServer)BaseObj.createNewInstance(TRSServer.class);
	}
	
	public static final TRSServer findByKey(Object key) throws WCMException
	{
		return (TRSServer)BaseObj.findByKey(TRSServer.class,key);
	}
}
