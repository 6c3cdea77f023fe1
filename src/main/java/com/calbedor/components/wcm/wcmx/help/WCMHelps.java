/*
 * Collection of WCMHelp objects for a user, reading the same table and id column as WCMHelp. Each
 * static factory creates an empty collection for the user and then fills it. findByIds adds an id
 * string, openWCMObjs opens the collection with a filter, and findByUrl filters on the JspUrl
 * column and keeps only the first match.
 */
package com.calbedor.components.wcm.wcmx.help;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class WCMHelps extends CMSBaseObjs
{

	public WCMHelps(User currUser)
	{
		super(currUser);
	}

	public WCMHelps(User currUser, int mode, int flag)
	{
		super(currUser, mode, flag);
	}

	protected String getDbTableName()
	{
		return WCMHelp.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return WCMHelp.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return WCMHelp.class;
	}

	/**
	 * 根据Id查找帮助对象
	 * @param currUser 用户
	 * @param ids 帮助对象id集合
	 * @return 返回对象结合
	 */
	public static final WCMHelps findByIds(User currUser, String ids)
	{
		WCMHelps objs = createNewInstance(currUser);
		// Null or empty id text returns the empty collection rather than null.
		if (ids == null || ids.length() <= 0)
		{
			return objs;
		}
		// The whole id string is handed to addElement in a single call.
		objs.addElement(ids);
		return objs;
	}
	
	/**
	 * 根据JspUrl查找帮助对象
	 * @param currUser 
	 * @param JspUrl 关联的jsp路径
	 * @return 第一个匹配的帮助对象，没有时返回null
	 * @throws WCMException
	 */
	public static final WCMHelp findByUrl(User currUser, String JspUrl) throws WCMException
	{
		if (JspUrl == null || JspUrl.length() <= 0)
		{
			return null;
		}

		WCMHelps objs = null;
		// The JSP path is bound to the ? placeholder through addSearchValues rather than being
		// joined into the condition text.
		WCMFilter filter = new WCMFilter(WCMHelp.DB_TABLE_NAME,
				"JspUrl=?", "", "");
		filter.addSearchValues(JspUrl);
		objs = openWCMObjs(currUser, filter);
		// An empty result gives null; otherwise only the first row is returned and any further
		// matches are ignored.
		if (objs.isEmpty())
			return null;
		else
			return (WCMHelp)objs.getAt(0);
	}
	
	/**
	 * 打开帮助对象返回帮助对象集合 
	 * @param currUser
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public static final WCMHelps openWCMObjs(User currUser, WCMFilter filter)
			throws WCMException
	{
		WCMHelps objs = createNewInstance(currUser);
		objs.open(filter);
		return objs;
	}
	
	/**
	 * 创建新的对象集合
	 * @param currUser
	 * @return
	 */
	public static WCMHelps createNewInstance(User currUser)
	{
		return new WCMHelps(currUser);
	}

	/**
	 * Returns a new empty collection bound to the same user as this one.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new WCMHelps(currUser);
	}
}
