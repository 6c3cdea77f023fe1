/*
 * Collection of ContentLink records read from WCMCONTENTLINK by CONTENTLINKID and bound to the
 * user that created it; openWCMObjs passes this class to the generic CMSBaseObjs loader, and
 * findByIds fills a fresh collection from an id string.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ContentLinks extends CMSBaseObjs 
{

	public ContentLinks(User user)
	{
		super(user);
	}
	public ContentLinks(User user, int start, int count)
	{
		super(user, start, count);
	}
	/* -------- 数据库表信息 -------- */
	protected String getDbTableName()
	{
		return "WCMCONTENTLINK";
	}
	public String getIdFieldName()
	{
		return "CONTENTLINKID";
	}
	public Class getElementClass(){
		return ContentLink.class;
	}
	/**
	 * Copies made through this method keep the same current user.
	 */
	public BaseObjs newInstance() throws Exception
 	{
 		return new ContentLinks(currUser);
 	}
	public static ContentLinks openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		return (ContentLinks) openWCMObjs(user, ContentLinks.class, filter);
	}
	public final static ContentLinks findByIds(User user, String ids)
	{
		// Null or empty ids give an empty collection without calling addElement.
		ContentLinks objs = ContentLinks.createNewInstance(user);
		if(ids!=null && ids.length()>0)
		{
			objs.addElement(ids);
		}
		return objs;
	}

	public static ContentLinks createNewInstance(User user)
	{
		return new ContentLinks(user);
	}
}
