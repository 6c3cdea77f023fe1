/*
 * Shared base for sites and channels. It keeps status, operator name, operator time and parent ID
 * in the property map, and leaves name, description, site, host and order to subclasses. Status
 * drives deletion: 0 is normal, -1 is a direct delete, -2 is a delete caused by the parent, and
 * any negative value counts as deleted. Most child lookups go through an IChildrenMgr fetched from
 * DreamFactory on each call. getAllChildren instead queries Channels with a filter that depends on
 * whether this object is a site.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础频道类
 * 包括WebSite类和Channel类的共同接口和方法
 * 
 */
public abstract class BaseChannel extends CMSObj
{
	public static final int STATUS_NORM = 0;

	public static final int STATUS_DEL = -1;

	public static final int STATUS_PARENT_DEL = -2;

	public static final int TYPE_ALL = -1;

	/**
	 * 频道是否已被删除
	 */
	public boolean isDeleted()
	{
		return getStatus() < 0;
	}

	public int getStatus()
	{
		return getPropertyAsInt("Status", STATUS_NORM);
	}

	public boolean setStatus(int status) throws WCMException
	{
		return setProperty("Status", status);
	}

	/**
	 * 删除频道，deleted为true时状态设为-2，否则设为-1
	 */
	public boolean setDeleted(boolean deleted) throws WCMException
	{
		// true maps to -2 and false to -1. For example, setDeleted(true) writes -2, so a later
		// restore(true) succeeds, while setDeleted(false) writes -1, which restore(true) leaves as
		// it is.
		return setStatus(deleted ? STATUS_PARENT_DEL : STATUS_DEL);
	}

	/**
	 * 还原频道，实际传递值为0
	 * @param restoreRecursive 
	 * 						  true   还原该频道，但只还原它因为父频道被删除带来的删除
	 * 						  false  实际还原了该频道
	 */
	public boolean restore(boolean restoreRecursive) throws WCMException
	{
		// With restoreRecursive true, only status -2 is reset to 0 and any other status returns
		// false. With false, the status is set to 0 whatever it was.
		if (restoreRecursive && getStatus() != STATUS_PARENT_DEL)
			return false;
		else
			return setStatus(STATUS_NORM);
	}

	public boolean setOperUser(User oper) throws WCMException
	{
		// This overload throws for a null or invalid user; otherwise it stores the user's name
		// through the String overload.
		if (oper == null || (!oper.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(BaseChannel.class,
					"BaseChannel.label1", "\u5f53\u524d\u64cd\u4f5c\u7528\u6237\u65e0\u6548!"));
		return setOperUser(oper.getName());
	}

	public boolean setOperUser(String operUser) throws WCMException
	{
		return setProperty("OperUser", operUser);
	}

	public boolean setOperTime() throws WCMException
	{
		// Writes the current time from CMyDateTime.now(); the operator name is set separately.
		return setProperty("OperTime", CMyDateTime.now());
	}

	/**
	 * 获取父频道ID
	 * @return int
	 */
	public int getParentId()
	{
		return getPropertyAsInt("ParentId", 0);
	}

	/**
	 * 如果当前对象是WebSite的实例则返回true，否则返回false。
	 * @return boolean
	 */
	abstract public boolean isSite();

	/**
	 * 获取当前频道所属站点对象。
	 * @return WebSite
	 */
	abstract public WebSite getSite() throws WCMException;

	/**
	 * 获取当前频道所属站点的ID。
	 * @return int
	 */
	abstract public int getSiteId();

	abstract public String getDesc();

	public String getDispDesc()
	{
		// Uses the name when the description is null or empty.
		String desc = getDesc();
		if (desc == null || desc.length() == 0)
			desc = getName();
		return desc;
	}

	abstract public String getInfo();

	abstract public String getName();

	abstract public boolean setName(String newName) throws WCMException;

	abstract public boolean setParent(int parentId) throws WCMException;

	abstract public int getOrder();

	/**
	 * 获取父频道,如果当前对象是Site，则返回null。
	 * @return BaseChannel
	 */
	abstract public BaseChannel getHost() throws WCMException;

	/**
	 * 获取孩子频道
	 * @param User user
	 * @param int  频道类型
	 * @return List 频道集合
	 * @throws WCMException
	 */
	public List getChildren(User user, int type) throws WCMException
	{
		IChildrenMgr mgr = getChildrenCacheMgr();
		return mgr.listChildren(user, this, type);
	}
	
	public List getChildren(User user, int types[]) throws WCMException
	{
		IChildrenMgr mgr = getChildrenCacheMgr();
		return mgr.listChildren(user, this, types);
	}

	private IChildrenMgr getChildrenCacheMgr()
	{
		// The manager is requested from the factory on every call and is not kept in a field.
		return ((IChildrenMgr) DreamFactory
				.createObjectById("IChildrenMgr"));
	}

	/**
	 * 获取所有类型的所有孩子频道
	 * @return List 频道集合
	 * @throws WCMException
	 */
	public List getChildren(User user) throws WCMException
	{
		// TYPE_ALL (-1) asks the manager for children of every type.
		return getChildren(user,TYPE_ALL);
	}

	public List getAllChildren(User user) throws WCMException
	{
		String sParentField = "";
		String sFilterCondition = "";
		// For a site, the children are the top-level channels with ParentId 0 and this SiteId; for
		// a channel, ParentId alone decides. For example, site 5 gives "ParentId=0 and SiteId=5"
		// and channel 12 gives "ParentId=12".
		if(this.isSite())
		{
			sParentField= "ParentId";
			sFilterCondition = sParentField +"=0"+" and SiteId=" + this.getId();
		}
		else
		{
			sParentField= "ParentId";
			sFilterCondition= sParentField+"=" + this.getId();
		}
		//filter中存储的都是缺省值
		WCMFilter filter = new WCMFilter("", sFilterCondition, "ChnlOrder desc");
		Channels channels = Channels.openWCMObjs(user, filter);

		int iSize = channels.size();
		List list = new ArrayList(iSize);

		// Null entries from getAt are skipped, so the list can be shorter than channels.size().
		for (int i = 0; i < iSize; i++)
		{
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null)
				list.add(channel);
		}
		return list;
	}
	
	/**
	 * 取得指定序号的子频道对象
	 * @param int index
	 * @return Channel
	 */
	public Channel getChildAt(int index) throws WCMException{
		IChildrenMgr mgr = getChildrenCacheMgr();
		return mgr.getChildAt(this, index);
	}
	
	/**
	 * 获取同WebSite或Channel的位置信息，第一个位置为0；
	 * @return int
	 */
	public int getSiblingIndex() throws WCMException{
		IChildrenMgr mgr = getChildrenCacheMgr();
		return mgr.getSiblingIndex(this);
	}

	/**
	 * 获取当前用户可访问的属于自己的子频道个数
	 */
	public int getChildrenSize(User user) throws WCMException
	{
		IChildrenMgr mgr = getChildrenCacheMgr();
		return mgr.getChildrenSize(user, this);
	}
}
