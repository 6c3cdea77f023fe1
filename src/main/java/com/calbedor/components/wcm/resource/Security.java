package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 *	类名：Security <br>
 *	功能：文档安全级别对象 <br>
 *	对应的数据表：<code>WCMSECURITY</code>
 *	说明：对应的系统中类型为607。
 */
public class Security extends CMSObj
{
	/**
	 * 构造函数<br>
	 * 功能: 生成对象实例
	 */
	public Security()
	{
		super();
	}

	public static final int OBJ_TYPE=607;

	/**
	 * 本类对应数据表名称
	 */
	public static final String DB_TABLE_NAME="WCMSECURITY";

	/**
	 * 本类对应数据表主键名称
	 */
	public static final String DB_ID_NAME="SECURITYID";

  //成员函数

	/**
	 * 功能: 返回数据库表名称
	 * @return  String 对应数据库表名称
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 功能: 返回对应数据库表ID字符串
	 * @return  数据库表ID字符串
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 功能: 返回对象类型
	 * @return 对象类型
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 功能: 返回Name
	 * @return  String 对应Name
	 */
	public String getName()
	{
		return( (String)getProperty("SNAME") );
	}
	
	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setName(String NewValue)  throws WCMException
	{
		return( setProperty("SNAME",NewValue) );
	}	
	
	/**
	 * 功能: 返回Desc
	 * @return  String 对应Desc
	 */
	public String getDesc()
	{
		return( (String)getProperty("SDESC") );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setDesc(String NewValue)  throws WCMException
	{
		return( setProperty("SDESC", NewValue) );
	}
	
	/**
	 * 功能: 返回Disp
	 * @return  String 对应Disp
	 */
	public String getDisp()
	{
		return( (String)getProperty("SDISP") );
	}
	
	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setDisp(String NewValue)  throws WCMException
	{
		return( setProperty("SDISP",NewValue) );
	}
	
	/**
	 * 功能: 返回Value
	 * @return  int 对应Value
	 */
	public int getValue()
	{
		return( getPropertyAsInt("SVALUE",0) );
	}
	
	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setValue(int NewValue)  throws WCMException
	{
		return( setProperty("SVALUE",NewValue) );
	}

	/**
	 * 功能：检测数据的有效性 <br>
	 * 包括对Name、Value的检验以及名称是否重复
	 * @return 数据有效返回true
	 * @exception 数据非法时抛出异常
	 */
	public boolean isValid() throws WCMException
	{
		// In add mode the name and the value must both be present; in edit mode only a changed
		// name is read, so an edit that leaves the name alone skips the duplicate check.
		String sName = null;
		if( isAddMode() )
		{
			sName = (String)getAllProperty().get("SNAME");
			if( sName==null )
			{
				throw new WCMException(1107,
				I18NMessage.get(Security.class, "Security.label1", "属性Name没有更改(Security.isValid)") );
			}

			// A value of 0 counts as set; only an absent SVALUE is rejected.
			Object objValue = getProperty("SVALUE");
			if(objValue==null)
			{
				throw new WCMException(1107,
				I18NMessage.get(Security.class, "Security.label2", "属性Value没有更改(Security.isValid)") );
			}
		}
		else if( isModified() )
		{
			sName = (String)getNewProperty("SNAME");
		}
		else
		{
			// Saving an existing object with no changed property is treated as an error, not a
			// no-op.
			throw new WCMException(1107,
			I18NMessage.get(Security.class, "Security.label3", "对象属性没有更改(Security.isValid)") );
		}

		if( sName!=null )
		{
			String strWhere = " (SName='"+ CMyString.filterForSQL(sName) +"') ";
			// On update the row's own id is excluded so that keeping its own name is not reported
			// as a duplicate.
			if(!isAddMode())
				strWhere += " and (" + getIdFieldName() + "<>" + getId() + ") ";
			if(checkExists(strWhere))
			{
				throw new WCMException(1108,
				I18NMessage.get(Security.class, "Security.label4", "安全类型名称已经存在（Security.isValid）") );
			}
		}

		return(true);
	}

	/**
	 * 功能：将对象映象入库（增加）
	 * @param  user 当前用户
	 * @exception 失败时抛出异常
	 */
	public void insert(User user) throws WCMException
	{
		// Only new objects with properties are inserted; other calls return silently without
		// writing.
		if( !isAddMode() ) return;
		if( getAllProperty()==null ) return;

		setCrTime();
		
		super.insert(user);
	}

	/**
	 * 功能：根据ID获取Security对象实例 <br>
	 * @param  Id 要获取对象ID
	 * @return 返回Security对象，ID不大于0时返回null
	 * @exception 失败时抛出异常
	 */
	public static final Security findById( int Id ) throws WCMException
	{
		// Ids of zero or below never reach the lookup and give null.
		if( Id<=0 ) return(null);
		return( (Security) BaseObj.findById( Security.class, Id ) );
	}

	/**
	 * 功能：创建一个新的Security对象 <br>
	 * 调用者应该调用insert存入数据库。建新对象并不先存入数据库
	 * @return 返回Security对象
	 * @exception 失败时抛出异常
	 */
	public static final Security createNewInstance() throws WCMException
	{
		return( (Security) BaseObj.createNewInstance( Security.class) );
	}

	/**
	 * 功能：根据关键字取得安全定义 <br>
	 * @param   key 安全定义对象的关键字
	 * @return 返回对象
	 * @exception 失败时抛出异常
	 */
	public static final Security findByKey( Object key )
		throws WCMException
	{
		return( (Security) BaseObj.findByKey( Security.class, key ) );
	}
}
