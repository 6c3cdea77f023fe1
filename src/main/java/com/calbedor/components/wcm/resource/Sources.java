package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Sources extends CMSBaseObjs
{
	/**
	 * 构造函数
	 */
	public Sources(User currUser)
	{
		super(currUser);
	}

	/**
	 * 构造函数
	 */
	public Sources(User currUser,int startIndex, int maxCount)
	{
		super(currUser,startIndex,maxCount);
	}

	/**
	 * DB 函数 <br>
	 * 功能: 返回对应数据库表名称<br>
	 * @return  String 对应数据库表名称
	 */
	protected String getDbTableName()
	{
		return Source.DB_TABLE_NAME;
	}

	/**
	 * DB 函数 <br>
	 * 功能: 返回对应数据库表ID名称<br>
     * @return  String 对应数据库主键名称
	 */
	public String getIdFieldName()
	{
		return Source.DB_ID_NAME;
	}

	/**
	 * 功能: 返回元素类型
	 * @return 对象类
	 */
	public Class getElementClass()
	{
		return( Source.class );
	}

	/**
	 * 功能: 创建同类实例
	 * @return 实例
	 */
	public BaseObjs newInstance() throws Exception
	{
		return( new Sources(currUser) );
	}

	// 以下用于打开SourceList
	public static final Sources findByIds( User user, String strIds)
	throws WCMException
	{
		// A null id string throws NullPointerException here instead of WCMException; an empty one
		// is rejected.
		if(strIds.length()<=0)
		  throw new WCMException(10,
				I18NMessage.get(Sources.class, "Sources.label1", "指定对象ID序列无效！") );

		return( (Sources) CMSBaseObjs.findWCMObjsByIds( user, Sources.class, strIds ) );
	}

	/***
	* 功能：根据条件取符合条件的表 <br>
	* 实际还是调用openWCMObjs
	* @param   user 当前登陆用户
	* @param   filter 查询条件
	* @return 返回列表
	* @exception 可能会抛出异常，视具体接口而定
	* 该函数可用于传入自定义的WCMFilter
	*/
	public static final Sources openWCMObjs(User user,WCMFilter filter)
		throws WCMException
	{
		// A null user is accepted here; changeOrder calls this with null to load rows by order
		// range.
		return( (Sources) CMSBaseObjs.openWCMObjs( user, Sources.class, filter ) );
	}

	public static Sources createNewInstance( User user ) throws WCMException
	{
		return( (Sources) CMSBaseObjs.createInstance( user, Sources.class ) );
	}

}
