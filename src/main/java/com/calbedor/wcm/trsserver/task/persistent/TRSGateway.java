package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * TRSGateway 的对象定义  
 */

public class TRSGateway extends CMSObj
{
	/**
	 * Type code for gateway objects; it must stay distinct from those of TRSServer and SearchTask.
	 */
	public static final int OBJ_TYPE = 861016440;

	public static final String DB_TABLE_NAME = "XWCMTRSGATEWAY";

	public static final String DB_ID_NAME = "TRSGATEWAYID";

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
	 * 取得 网关名
	 * <br> * [数据库字段] GNAME
	 * <br> * [非空] true
	 * @return 网关名
	 */
	public String getGName()
	{
		return getPropertyAsString("GNAME");
	}

	/**
	 * 设置 网关名
	 * <br> * [数据库字段] GNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setName(String value) throws WCMException
	{
		return setProperty("GNAME", value);
	}	

	/**
	 * 取得 网关IP
	 * <br> * [数据库字段] GIP
	 * <br> * [非空] true
	 * @return 网关IP
	 */
	public String getIP()
	{
		return getPropertyAsString("GIP");
	}

	/**
	 * 设置 网关IP
	 * <br> * [数据库字段] GIP
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setIP(String value) throws WCMException
	{
		return setProperty("GIP", value);
	}	

	/**
	 * 取得 网关用户名
	 * <br> * [数据库字段] GUSERNAME
	 * <br> * [非空] true
	 * @return 网关用户名
	 */
	public String getUserName()
	{
		return getPropertyAsString("GUSERNAME");
	}

	/**
	 * 设置 网关用户名
	 * <br> * [数据库字段] GUSERNAME
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setUserName(String value) throws WCMException
	{
		return setProperty("GUSERNAME", value);
	}	

	/**
	 * 取得 网关用户密码
	 * <br> * [数据库字段] GPASSWORD
	 * <br> * [非空] true
	 * @return 网关用户密码
	 */
	public String getPassword()
	{
		return getPropertyAsString("GPASSWORD");
	}

	/**
	 * 设置 网关用户密码
	 * <br> * [数据库字段] GPASSWORD
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setPassword(String value) throws WCMException
	{
		return setProperty("GPASSWORD", value);
	}	

	/**
	 * 取得 网关端口
	 * <br> * [数据库字段] GPORT
	 * <br> * [非空] true
	 * @return 网关端口
	 */
	public int getPort()
	{
		// An unset GPORT reads as 0, which is not a usable port number.
		return getPropertyAsInt("GPORT", 0);
	}

	/**
	 * 设置 网关端口
	 * <br> * [数据库字段] GPORT
	 * <br> * [非空] true
	 * @param value 值
	 * @return 是否设置成功
	 */
	public boolean setPort(int value) throws WCMException
	{
		return setProperty("GPORT", value);
	}		

	//********************* BaseObj的扩展 **************************************
	/**
	 * 验证对象属性值正确性(实现BaseObj)
	 */
	public boolean isValid() throws WCMException
	{
		// On add, all five connection fields are required. The check is for null only, so an empty
		// IP or password still passes.
		if(isAddMode())
		{
			if(getProperty("GNAME")==null)
				throw new WCMException(1106,"属性GName没有设置(TRSGateway.isValid)");
			if(getProperty("GIP")==null)
				throw new WCMException(1106,"属性IP没有设置(TRSGateway.isValid)");
			if(getProperty("GUSERNAME")==null)
				throw new WCMException(1106,"属性UserName没有设置(TRSGateway.isValid)");
			if(getProperty("GPASSWORD")==null)
				throw new WCMException(1106,"属性Password没有设置(TRSGateway.isValid)");
			if(getProperty("GPORT")==null)
				throw new WCMException(1106,"属性Port没有设置(TRSGateway.isValid)");
		}
		else if(!isModified())
		{
			throw new WCMException(1107,"对象属性没有更改(TRSGateway.isValid)");
		}
		return true;
	}

	/**(非 Javadoc)
	 * 对象写入数据库(实现BaseObj)
	 */
	public void insert(User user) throws WCMException
	{
		// Insert is skipped without error unless the object is new and has been modified.
		if (isAddMode() && isModified())
		{
			super.insert(user);
		}
	}
	
	public static final TRSGateway findById(int id) throws WCMException
	{
		// Any id at or below 0 gives null without a database lookup.
		if(id<=0) return null;
		return (TRSGateway)BaseObj.findById(TRSGateway.class,id);
	}
	
	public static final TRSGateway createNewInstance() throws WCMException
	{
		return (TRSGateway)BaseObj.createNewInstance(TRSGateway.class);
	}
	
	public static final TRSGateway findByKey(Object key) throws WCMException
	{
		return (TRSGateway)BaseObj.findByKey(TRSGateway.class,key);
	}
}
