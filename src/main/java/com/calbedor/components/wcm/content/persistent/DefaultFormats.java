/*
 * Collection of DefaultFormat rows that takes its table, id column and element class from
 * DefaultFormat's constants, so both stay in step; DefaultFormat.getObjectId loads it through
 * openWCMObjs with an ObjId and ObjType filter.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
* DefaultFormat对象集合
*/
public class DefaultFormats extends CMSBaseObjs
{

	public DefaultFormats(User user){
		super(user);
	}
	
	/**
	 * @param user
	 * @param start
	 * @param count
	 */
	public DefaultFormats(User user, int start, int count)
	{
		super(user, start, count);
	}

	/* -------- 数据库表信息 -------- */

	protected String getDbTableName()
	{
		return DefaultFormat.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DefaultFormat.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return DefaultFormat.class;
	}
	
	/**
	 * The copy keeps the current user of this collection.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new DefaultFormats(currUser);
	}
	
	public static DefaultFormats openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		return (DefaultFormats) openWCMObjs(user, DefaultFormats.class, filter);
	}

	/**
	 * A null or empty id string returns an empty collection and makes no addElement call.
	 */
	public final static DefaultFormats findByIds(User user, String ids)
	{
		DefaultFormats objs = DefaultFormats.createNewInstance(user);
		if(ids != null && ids.length() > 0)
		{
			objs.addElement(ids);
		}
		return objs;
	}
	
	public static DefaultFormats createNewInstance(User user){
		return new DefaultFormats(user);
	}
}
