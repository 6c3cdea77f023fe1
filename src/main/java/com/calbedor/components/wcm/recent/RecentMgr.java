/*
 * Records and lists, for the logged-in user, the objects that user recently visited, using Recent
 * rows whose CRUSER equals the user's name. add resolves a type and id to a live object, then
 * prepareAdd either refreshes the user's existing row for it, overwrites the oldest row once the
 * user's rows of that type reach Recent.getMaxNum, or builds a new row, and save persists the
 * result as the login user. The list methods join one content table to WCMRECENT, newest visit
 * first, and merge in the caller's filter. The user always comes from ContextHelper, so calls need
 * a logged-in context.
 */
package com.calbedor.components.wcm.recent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * 最近访问对象的管理
 */
public class RecentMgr
{


	/**
	 * 将访问对象记录到最近访问的对象记录中
	 * @param nType 对象类型
	 * @param nId 对象ID
	 * @throws WCMException
	 */
	public boolean add(int nType, int nId) throws WCMException
	{
		// Unsupported types throw inside getWCMObj; a supported type whose id matches nothing
		// gives null here and code 10.
		CMSObj wcmObj = getWCMObj(nType, nId);
		if(wcmObj == null)
		{
			throw new WCMException(10,
				I18NMessage.get(RecentMgr.class, "RecentMgr.label1", "没有找到当前对象，无法记录到最近访问的对象记录中！"));
		}
		save(prepareAdd(wcmObj));
		return true;
	}

	private CMSObj getWCMObj(int nType, int nId) throws WCMException
	{
		// Only five types are accepted, each looked up through its own class's findById; any other
		// value throws code 10 naming the type.
		switch (nType)
		{
			case Channel.OBJ_TYPE:
				return Channel.findById(nId);
			case Template.OBJ_TYPE:
				return Template.findById(nId);
			case WebSite.OBJ_TYPE:
				return WebSite.findById(nId);
			case Document.OBJ_TYPE:
				return Document.findById(nId);
			case ChnlDoc.OBJ_TYPE:
				return ChnlDoc.findById(nId);
			default:
				throw new WCMException(10,
					I18NMessage.get(RecentMgr.class, "RecentMgr.label2", "传入的对象类型[") 
					+ nType 
					+ I18NMessage.get(RecentMgr.class, "RecentMgr.label3", "]不支持！"));
		}
	}
	/**
	 * 将要添加的Recent先准备好，如果不到最大的数目，直接添加进来
	 * 否则用当前对象
	 * @param obj
	 * @throws WCMException
	 */
	private Recent prepareAdd(CMSObj obj) throws WCMException
	{
		if(obj == null)
			return null;
		// Rows come back ordered by CrTime descending, so the last element is the user's oldest
		// visit of this type.
		Recents recents = getRecents(obj.getWCMType());
		Recent target = null;
		// A null result, from a negative type, is treated as no history and a fresh row is built.
		if(recents == null)
		{
			target = new Recent();
			target.setObj(obj);
			return target;	
		}
		// getRecent queries the same user, type and id again; a match is reused and its CRTIME set
		// to now, which moves it to the front of the newest-first order instead of adding a
		// duplicate.
		if(recents.indexOf(getRecent(obj)) >= 0)
		{
			target = getRecent(obj);
			target.canEdit(getLoginUser());
			target.setProperty("CRTIME", CMyDateTime.now());
			return target;
		}
		else if(recents.size() >= Recent.getMaxNum())
		{
			target = (Recent)recents.getAt(recents.size() -1);
			// An empty slot at the last position is reported as code 20 rather than returned.
			if(target == null)
			{
				throw new WCMException(20,
					I18NMessage.get(RecentMgr.class, "RecentMgr.label4", "从集合中取得最近访问对象为空！"));		
			}
			target.canEdit(getLoginUser());
			target.setObj(obj);
			target.setProperty("CRTIME", CMyDateTime.now());
			return target;
		}
		else
		{
			// Below the cap a new unsaved Recent carrying only OBJTYPE and OBJID is returned.
			target = new Recent();
			target.setObj(obj);
			return target;
		}
	}

	/**
	 * 获取当前登录用户的、当前对象类型的所有最近访问对象
	 * @param nType
	 * @throws WCMException 
	 */
	private Recents getRecents(int nType) throws WCMException
	{
		// Negative types return null, which prepareAdd treats as having no stored rows; type 0 is
		// still queried.
		if(nType < 0)
		{
			return null;
		}
		// Filtering on CrUser keeps each user's history separate; the type is numeric and left
		// unquoted.
		String sWCMFilter = "CrUser='" + getLoginUserNameForSql() + "'"
			+ " AND OBJTYPE=" + nType;
		WCMFilter sqlFilter = new WCMFilter("", sWCMFilter, "CrTime Desc");
		return Recents.openWCMObjs(getLoginUser(), sqlFilter);
	}

	/**
	 * 以当前登录用户保存最近访问对象
	 * @param recent
	 * @throws WCMException
	 */
	private Recent save(Recent recent) throws WCMException
	{
		// add never reaches this with null, since prepareAdd returns null only for a null object
		// and add rejects that first.
		if(recent == null)
		{
			throw new WCMException(10,
				I18NMessage.get(RecentMgr.class, "RecentMgr.label5", "最近访问的对象为空，无法保存！"));	
		}
		recent.save(getLoginUser());
		return recent;
	}

	/**
	 * 根据指定对象获得最近访问对象
	 * @param obj
	 * @throws WCMException
	 */
	private Recent getRecent(CMSObj obj) throws WCMException
	{
		if(obj == null)
		{
			throw new WCMException(10,
				I18NMessage.get(RecentMgr.class, "RecentMgr.label6", "当前访问对象为空！"));	
		}
		String sWCMFilter = "CrUser='" + getLoginUserNameForSql() + "'"
			+ " AND OBJTYPE=" + obj.getWCMType()
			+ " AND OBJID=" + obj.getId();
		Recents recents = Recents.openWCMObjs(getLoginUser(),
			new WCMFilter("", sWCMFilter, ""));
		// The filter has no ordering, so if several rows match the same object, which one comes
		// first is not specified.
		if(recents == null || recents.isEmpty())
			return null;
		else
			return (Recent)recents.getAt(0);
	}

	/**
	 * 根据当前登录用户及对象类型获得最近访问对象ID组
	 * @param nType
	 * @throws WCMException 
	 */
	public String getIds(int nType) throws WCMException
	{
		// A negative type throws here even though getRecents would return null; having no rows
		// gives null, not an empty string.
		if(nType < 0)
		{
			throw new WCMException(10,
				I18NMessage.get(RecentMgr.class, "RecentMgr.label7", "对象类型无效，无法得到最近访问列表！"));
		}
		Recents recents = getRecents(nType);
		if(recents == null || recents.isEmpty())
			return null;
		else
		{
			return recents.getIdListAsString();
		}
	}

	/**
	 * 获得当前用户最近访问的文档集合，可选择是否包含已删除的文档
	 * @param filter
	 * @throws WCMException
	 */
	public Documents getDocuments(WCMFilter filter, boolean bIsNeedDeleted) throws WCMException
	{
		// Joins WCMDOCUMENT to WCMRECENT on DOCID equal to OBJID for this user's rows of a fixed
		// OBJTYPE code; without bIsNeedDeleted only documents with DOCSTATUS above 0 are kept.
		String sDBTables = "WCMDOCUMENT, WCMRECENT";
		String sDBFilter = "WCMDOCUMENT.DOCID=WCMRECENT.OBJID " 
					+ "AND WCMRECENT.OBJTYPE=605 " 
					+ "AND WCMRECENT.CRUSER='" + getLoginUserNameForSql() + "'";
		if(!bIsNeedDeleted)
		{
			sDBFilter += " AND WCMDOCUMENT.DOCSTATUS>0";
		}
		WCMFilter sqlFilter = new WCMFilter(sDBTables, sDBFilter, "WCMRECENT.CRTIME DESC");
		// The caller's filter is merged into the join filter before the collection is opened as
		// the login user.
		sqlFilter.mergeWith(filter);		
		return Documents.openWCMObjs(getLoginUser(), sqlFilter);
	}

	/**
	 * 获得当前用户最近访问的频道集合，可选择是否包含已删除的频道
	 * @param filter
	 * @throws WCMException
	 */
	public Channels getChannels(WCMFilter filter, boolean bIsNeedDeleted) throws WCMException
	{
		// Follows the getDocuments pattern joined on CHANNELID, but excluding deleted channels
		// means requiring STATUS equal to 0 rather than a positive status.
		String sDBTables = "WCMCHANNEL, WCMRECENT";
		String sDBFilter = "WCMCHANNEL.CHANNELID=WCMRECENT.OBJID " 
					+ "AND WCMRECENT.OBJTYPE=101 " 
					+ "AND WCMRECENT.CRUSER='" + getLoginUserNameForSql() + "'";
		if(!bIsNeedDeleted)
		{
			sDBFilter += " AND WCMCHANNEL.STATUS=0";
		}
		WCMFilter sqlFilter = new WCMFilter(sDBTables, sDBFilter, "WCMRECENT.CRTIME DESC");
		sqlFilter.mergeWith(filter);		
		return Channels.openWCMObjs(getLoginUser(), sqlFilter);
	}

	/**
	 * 获得当前用户最近访问的模板集合
	 * @param filter
	 * @throws WCMException
	 */
	public Templates getTemplates(WCMFilter filter) throws WCMException
	{
		// Templates have no deleted-item option; every template the user's rows of this code point
		// to is returned.
		String sDBTables = "WCMTEMPLATE, WCMRECENT";
		String sDBFilter = "WCMTEMPLATE.TEMPID=WCMRECENT.OBJID " 
					+ "AND WCMRECENT.OBJTYPE=102 " 
					+ "AND WCMRECENT.CRUSER='" + getLoginUserNameForSql() + "'";
		WCMFilter sqlFilter = new WCMFilter(sDBTables, sDBFilter, "WCMRECENT.CRTIME DESC");
		sqlFilter.mergeWith(filter);		
		return Templates.openWCMObjs(getLoginUser(), sqlFilter);
	}

	/**
	 * 获得当前用户最近访问的站点集合
	 * @param filter
	 * @throws WCMException
	 */
	public WebSites getWebSites(WCMFilter filter) throws WCMException
	{
		// Joined on SITEID with no status condition, so the result depends only on the user's rows
		// and the caller's filter.
		String sDBTables = "WCMWEBSITE, WCMRECENT";
		String sDBFilter = "WCMWEBSITE.SITEID=WCMRECENT.OBJID " 
					+ "AND WCMRECENT.OBJTYPE=103 " 
					+ "AND WCMRECENT.CRUSER='" + getLoginUserNameForSql() + "'";
		WCMFilter sqlFilter = new WCMFilter(sDBTables, sDBFilter, "WCMRECENT.CRTIME DESC");
		sqlFilter.mergeWith(filter);		
		return WebSites.openWCMObjs(getLoginUser(), sqlFilter);
	}

	/**
	 * 获得当前用户最近访问的频道文档集合，可选择是否包含已删除的文档
	 * @param filter
	 * @throws WCMException
	 */
	public ChnlDocs getChnlDocs(WCMFilter filter, boolean bIsNeedDeleted) throws WCMException
	{
		// Joined on RECID; when deleted items are excluded, the parenthesised pair requires both a
		// positive DOCSTATUS and a positive CHNLID.
		String sDBTables = "WCMCHNLDOC, WCMRECENT";
		String sDBFilter = "WCMCHNLDOC.RECID=WCMRECENT.OBJID " 
					+ "AND WCMRECENT.OBJTYPE=614 " 
					+ "AND WCMRECENT.CRUSER='" + getLoginUserNameForSql() + "'";
		if(!bIsNeedDeleted)
		{
			sDBFilter += " AND (WCMCHNLDOC.DOCSTATUS>0";
			sDBFilter += " AND WCMCHNLDOC.CHNLID>0)";
		}
		WCMFilter sqlFilter = new WCMFilter(sDBTables, sDBFilter, "WCMRECENT.CRTIME DESC");
		sqlFilter.mergeWith(filter);		
		return ChnlDocs.openWCMObjs(getLoginUser(), sqlFilter);
		
	}

	private User getLoginUser()
	{
		// Read fresh on each call; the queries, canEdit checks and save all use this user.
		return ContextHelper.getLoginUser();
	}

	private String getLoginUserNameForSql()
	{
		// The name is passed through CMyString.filterForSQL because it is concatenated into quoted
		// literals in the SQL filters above.
		return CMyString.filterForSQL(getLoginUser().getName());
	}
}
