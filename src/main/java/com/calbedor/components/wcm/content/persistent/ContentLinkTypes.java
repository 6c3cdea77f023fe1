package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/** 内容热词分类
 * 内容热词分类，用于对热词进行分类
 */ 
public class ContentLinkTypes extends CMSBaseObjs
{

	public ContentLinkTypes(User user)
	{
		super(user);
	}
	
	/**
	 * start and count are handed to the base class unchanged.
	 */
	public ContentLinkTypes(User user, int start, int count)
	{
		super(user, start, count);
	}

	/* -------- 数据库表信息 -------- */
	protected String getDbTableName()
	{
		return ContentLinkType.DB_TABLE_NAME;
	}
	public String getIdFieldName()
	{
		return ContentLinkType.DB_ID_NAME;
	}
	public Class getElementClass(){
		return ContentLinkType.class;
	}
	
	/* -------- 静态方法 -------- */

	/** 批量按ID获得对象集合
	 * @param User user 用户对象
	 * @param String ids 多个ContentLinkTypes对象id，id之间由","分隔。
	 * @return ContentLinkTypes 返回对象集合，对象个数可能为0个　
	 */
	public final static ContentLinkTypes findByIds(User user, String ids)
	{
		ContentLinkTypes objs = ContentLinkTypes.createNewInstance(user);
		// A null or empty id list yields an empty collection rather than an error.
		if(ids!=null && ids.length()>0)
		{
			objs.addElement(ids);
		}
		return objs;
	}

	/** 加载对象集合
	 * @param User user 用户对象
	 * @param Filter filter 过滤器对象
	 * @return ContentLinkTypes 返回对象集合，对象个数可能为0个　
	 * @throws WCMException
	 */
	public final static ContentLinkTypes openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		// The filter decides which records are loaded; the collection is bound to the given user.
		ContentLinkTypes wcmobjs = createNewInstance(user);
		wcmobjs.open(filter);
		return wcmobjs;
	}
	
	
	/** 创建用于操作ContentLinkType对象的ContentLinkTypes实例
	 * 
	 * @param user 用户对象 
	 * @return 返回新的ContentLinkTypes实例
	 */
 	public static ContentLinkTypes createNewInstance(User user)
	{
		return new ContentLinkTypes(user);
	}
 	
 	/**
 	 * The new collection is bound to the same user as this one.
 	 */
 	public BaseObjs newInstance() throws Exception
 	{
 		return new ContentLinkTypes(currUser);
 	}
}
