/*
 * Collection of ChannelContentLink rows over the same table and ID column. It can be built empty,
 * filled from an ID string, or opened with a WCMFilter.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 频道热词集合类
 */
public class ChannelContentLinks extends CMSBaseObjs
{
	public ChannelContentLinks(User loginUser)
	{
		super(loginUser);
	}

	public ChannelContentLinks(User loginUser, int nPageIndex, int nPageSize)
	{
		super(loginUser, nPageIndex, nPageSize);
	}

	protected String getDbTableName()
	{
		return ChannelContentLink.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return ChannelContentLink.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return ChannelContentLink.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		return (BaseObjs) (new ChannelContentLinks(null));
	}

	public final static ChannelContentLinks findByIds(User loginUser, String Ids)
	{
		ChannelContentLinks linkObjs = createNewInstance(loginUser);
		// A null or empty ID string gives back the empty collection and does not throw.
		if (Ids == null || Ids.length() <= 0)//指定热词ID序列无效
			return linkObjs;
		linkObjs.addElement(Ids);
		return linkObjs;
	}

	public static final ChannelContentLinks openWCMObjs(User loginUser, WCMFilter filter)
			throws WCMException
	{
		ChannelContentLinks wcmObjs = createNewInstance(loginUser);
		// createNewInstance loads nothing, so open is what fills the collection with the rows that
		// match the filter.
		wcmObjs.open(filter);
		return wcmObjs;
	}

	//创建一个空的集合对象，不打开任何对象
	public static ChannelContentLinks createNewInstance(User loginUser)
	{
		return new ChannelContentLinks(loginUser);
	}
}
