/*
 * Exposes hot-word (content link) operations to AJAX callers. Each public method reads its
 * parameters from a MethodContext, resolves the target channel or site, checks the login user's
 * right on it through AuthServer, and then reads or writes link records through WCMFilter-driven
 * collections. Channel queries also pull in links from ancestor channels flagged ISUSEDINCHILDREN.
 * getParentChannelWhere appends both SQL text and bound values to the caller's filter, so its
 * placeholders must come after the ones already added. When the site is included, excludeSimilar
 * and filterParentLinks prune inherited links whose names repeat ones defined closer to the
 * channel. Bulk creation works from a parsed text file or from system link types, where existsLink
 * decides between creating and overwriting.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelContentLink;
import com.calbedor.components.wcm.content.persistent.ChannelContentLinks;
import com.calbedor.components.wcm.content.persistent.ContentLink;
import com.calbedor.components.wcm.content.persistent.ContentLinkType;
import com.calbedor.components.wcm.content.persistent.ContentLinkTypes;
import com.calbedor.components.wcm.content.persistent.ContentLinks;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.contentlink.TxtFileParserForContentLink;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 功能描述： 内容超链接暴露给AJAX的方法
 */
public class ContentLinkServiceProvider implements IGlueServiceProvider 
{
    /**
     * Shared by all instances and used only by existsLink, which creates it on first use and
     * reuses it afterwards.
     */
    private static DBManager m_oDbManager = null;

    // 排序字段：以逗号分隔的列名，可带asc/desc
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*$");
	
	/**
	 * 批量删除内容超链接
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws Throwable
	 *             可以抛出系统异常
	 */
	public void delete(MethodContext context) throws Throwable
	{
		// 可删除的 主键或主键集合，用IContextResolver的getObjectId()或getObjectIds()获得
		String sObjIds = context.getObjectIds();

		// A null or empty id list returns before any right check or lookup, so nothing is deleted.
		if (CMyString.isEmpty(sObjIds))
			return;

		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = ContextHelper.getLoginUser();

		// 检查当前用户是否有此类对象的删除权限
		int nChannelId = context.getValue("ChannelId", 0); //内容所在的栏目ID
		// SiteId is only consulted when ChannelId is 0; in that case it must be non-zero and name
		// an existing site.
		int nSiteId = context.getValue("SiteId", 0);
		if (nChannelId != 0)
		{
			// findChannelById throws for an unknown id, so a bad ChannelId fails here rather than
			// deleting nothing.
			Channel channel = findChannelById(nChannelId);
			validateRight(loginUser,channel,
					WCMRightTypes.CONTENT_LINK_DELETE,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label1", "删除热词"));
		}
		else {
			if(nSiteId == 0)
				throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label18", "没有传入有效的ChannelId或SiteId!"));
			WebSite site = WebSite.findById(nSiteId);
			if(site == null)
				throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label17", "没有找到指定的站点[ID=") + nSiteId + "]！");
			validateRight(loginUser,site,
					WCMRightTypes.CONTENT_LINK_DELETE,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label1", "删除热词"));			
		}
		// 只删除所检查栏目或站点下的热词
		StringBuffer sWhere = new StringBuffer(nChannelId != 0 ? "ChannelId=?" : "SiteId=?");
		// The scope id is bound first so it matches the first placeholder, and the link ids follow
		// in order. For example, ChannelId=5 with ids "3, 7" gives "ChannelId=? and LinkId
		// in(?,?)" bound to 5, 3, 7.
		WCMFilter filter = new WCMFilter("", "", "");
		filter.addSearchValues(nChannelId != 0 ? nChannelId : nSiteId);
		String[] arLinkIds = sObjIds.split(",");
		sWhere.append(" and LinkId in(");
		for (int i = 0; i < arLinkIds.length; i++) {
			sWhere.append(i > 0 ? ",?" : "?");
			// Each id is trimmed and parsed, and a non-numeric entry throws NumberFormatException
			// before anything is removed. A leading comma, as in ",3", yields an empty entry and
			// fails; a trailing comma is dropped by split.
			filter.addSearchValues(Integer.parseInt(arLinkIds[i].trim()));
		}
		sWhere.append(")");
		filter.setWhere(sWhere.toString());
		ChannelContentLinks links = new ChannelContentLinks(loginUser);
		links.open(filter);
		// Only links matching both the checked channel or site and the id list are loaded, so ids
		// that belong elsewhere are left untouched.
		links.removeAll(true);
	}

	/**
	 * 查询栏目所设热词分类下的系统热词
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws Throwable
	 *             可以抛出系统异常
	 */
	public Object querySysLinks(MethodContext context) throws Throwable {
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		
		// 获取栏目对象
		int nChannelId = context.getValue("ChannelId", 0);
		// Because findChannelById throws on a miss, channel is non-null from here on.
		Channel channel = findChannelById(nChannelId);
		
		validateRight(loginUser,channel,WCMRightTypes.CONTENT_LINK_LIST,
				I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label2", "获取内容超链接的信息"));
		
		// 获取栏目分类Id
		int nLinkTypeId = 0;
		try
		{
			// If the channel's ContentLinkType attribute does not parse as an integer, the
			// exception is caught and the type id stays 0.
			nLinkTypeId = Integer.parseInt(channel.getAttributeValue("ContentLinkType"));
		}
		catch (NumberFormatException e)
		{
		}

		// With no positive type id, the collection is returned without being opened, so the caller
		// gets no system links.
		ContentLinks crObjects = new ContentLinks(loginUser);
		if(nLinkTypeId <= 0)
			return crObjects;
		WCMFilter  filter = new WCMFilter("","ContentLinkType=?","");
		// The indexed form binds the type id to the first placeholder of the where clause.
		filter.addSearchValues(0, nLinkTypeId);
		// The caller's extra filter is merged in after the fixed condition, so it can narrow or
		// sort the result.
		filter.mergeWith(context.getExtraWCMFilter());
		crObjects.open(filter);
		return crObjects;
	}
	/****
	 * 查询栏目（可同时包含所属站点）或站点下的热词，栏目时还包括父栏目中作用于子栏目的热词
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public Object query(MethodContext context) throws Throwable {
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId =  context.getValue("SiteId", 0);
		// containsSite defaults to false. When it is true, the result also covers the channel's
		// site and then goes through excludeSimilar.
		boolean containsSite = context.getValue("containsSite", false);
		int nSiteId1 = 0;
		if(nChannelId > 0)
		{
			Channel channel = findChannelById(nChannelId);
			// The channel's own site id is kept for the site-inclusive where clause and for
			// excludeSimilar. The SiteId parameter is not used on this path.
			nSiteId1 = channel.getSiteId();
			// 首先，检查当前用户是否有此类对象的列表权限
			if (!(AuthServer.hasRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_LIST) || 
					AuthServer.hasRight(loginUser, channel, 
							32) || 
							AuthServer.hasRight(loginUser, channel, 
									31)))
				throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label7", "对不起，您[")
						+ loginUser.getName() + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label8", "]没有权限在(")
						+ channel + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label9", ")上执行[") + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label2", "获取内容超链接的信息")
						+ I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label10", "]操作！"));
		}
		
		// The collection is opened only after the filter below is fully built.
		ChannelContentLinks crObjects = new ChannelContentLinks(loginUser);		
		// 获取WCMFilter
		String sOrder = context.getValue("OrderBy");
		// OrderBy is spliced into SQL as text rather than bound, so it must fully match
		// ORDER_BY_PATTERN. "LinkName asc, LinkId" is kept, while anything with parentheses,
		// quotes or semicolons falls back to "LinkOrder desc".
		if (CMyString.isEmpty(sOrder) || !ORDER_BY_PATTERN.matcher(sOrder).matches())
			sOrder = "LinkOrder desc";
		WCMFilter filter = new WCMFilter("","",sOrder);
		// For example, channel 12 in site 3 with ancestors 8 and 2 and containsSite set gives
		// "ChannelId=? or SiteId=? or (ISUSEDINCHILDREN=1 And ChannelId IN(?,?)) ", bound to 12,
		// 3, 8, 2.
		if(nChannelId > 0)
		{
			StringBuffer where = new StringBuffer();
			if(containsSite){
				where.append("ChannelId=? or SiteId=?");
				filter.addSearchValues(0, nChannelId);
				filter.addSearchValues(1, nSiteId1);
			}else{				
				where.append("ChannelId=?");
				filter.addSearchValues(0, nChannelId);
			}			
			// The ancestor ids are appended after the values already bound. For a top-level
			// channel this returns null and no ancestor clause is added.
			String sParentWhere = getParentChannelWhere(nChannelId,filter);
			if(!CMyString.isEmpty(sParentWhere)){
				where.append(sParentWhere);
			}
			filter.setWhere(where.toString());
		}
		else
		{
			// With ChannelId 0 the site decides access. When none of the three rights is held,
			// validateRight is called for the list right only to raise the standard denial
			// message.
			WebSite site = WebSite.findById(nSiteId);
			if (!(AuthServer.hasRight(loginUser, site, WCMRightTypes.CONTENT_LINK_LIST)
					|| AuthServer.hasRight(loginUser, site, 32) || AuthServer.hasRight(loginUser, site, 31)))
				validateRight(loginUser, site, WCMRightTypes.CONTENT_LINK_LIST,
						I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label2", "获取内容超链接的信息"));
			filter.setWhere("SiteId=?");
			filter.addSearchValues(0, nSiteId);
		}
		// The extra filter is merged after the scope where clause, so both restrict the same
		// query.
		filter.mergeWith(context.getExtraWCMFilter());
		crObjects.open(filter);
		// Only the site-inclusive result is pruned of duplicate names; otherwise the raw query
		// result is returned.
		if(!containsSite){
			return crObjects;
		}else{
			return excludeSimilar(crObjects,nChannelId,nSiteId1);
		}
	}
	/***
	 * 排除相同的热词
	 * 1.当前栏目的热词中有，则标识优先此栏目的热词 所以将继承的热词要移除掉
	 * 2.当前栏目的父级栏目新建的热词，如果站点中有
	 * @param crObjects
	 * @param nChannelId
	 * @param nSiteId1
	 * @throws WCMException
	 */
	private ChannelContentLinks excludeSimilar(ChannelContentLinks crObjects,int nChannelId,int nSiteId1) throws WCMException{
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();	
		//排除相同的 优先显示本栏目下的内容
		ChannelContentLinks crChannelObject = null;
		ChannelContentLinks crSiteObject = null;
		// This collection holds every site link plus the inheritable links of all ancestors, which
		// is the pool that duplicates are removed from.
		ChannelContentLinks crSiteAndParentChannelObject = new ChannelContentLinks(loginUser);
		ChannelContentLink oContentLink = null;
		ChannelContentLink alinkin = null;
		//获取当前栏目
		WCMFilter filter = new WCMFilter("","ChannelId=?","LinkOrder desc");
		filter.addSearchValues(0, nChannelId);
		crChannelObject = new ChannelContentLinks(loginUser);
		crChannelObject.open(filter);
		
		WCMFilter filter1 = new WCMFilter("","SiteId=?","LinkOrder desc");
		filter1.addSearchValues(0, nSiteId1);
		crSiteObject = new ChannelContentLinks(loginUser);
		crSiteObject.open(filter1);
		//获取当前栏目下的站点及它以上的所有栏目		
		WCMFilter filter2 = new WCMFilter("","","LinkOrder desc");
		StringBuffer where = new StringBuffer();
		where.append("SiteId=?");
		filter2.addSearchValues(0, nSiteId1);
		// The same helper used by query adds the ancestor ids after the site id bound at index 0.
		String sParentWhere = getParentChannelWhere(nChannelId,filter2);
		if(!CMyString.isEmpty(sParentWhere)){
			where.append(sParentWhere);
		}
		filter2.setWhere(where.toString());
		crSiteAndParentChannelObject.open(filter2);
		int nSize = crChannelObject.size();
		int nSize1 = crSiteAndParentChannelObject.size();
		// Every channel-owned link is compared with every site or ancestor link. A
		// case-insensitive name match removes the inherited copy from crObjects, so channel "News"
		// hides site "news".
		if(nSize>0 && nSize1>0){
			for(int i = 0; i <nSize;i++){
				alinkin = (ChannelContentLink)crChannelObject.getAt(i);
				if (alinkin == null)continue;
				for(int j = 0; j <nSize1;j++){
					oContentLink = (ChannelContentLink)crSiteAndParentChannelObject.getAt(j);
					if(oContentLink == null)continue;
					if(alinkin.getName().equalsIgnoreCase(oContentLink.getName())){
						crObjects.remove(oContentLink, false);
					}
				}
			}		
		}
		//获取当前站点及当前栏目的父栏目 这些父栏目的所有数据都得需要显示
		Channel currentChannel =  Channel.findById(nChannelId);
		if(currentChannel == null){
			return null;
		}
		Channel parentChannel = currentChannel.getParent();
		// Ancestors are walked from the nearest upward. crChannelObject is reopened each time with
		// only that ancestor's inheritable links, and those are checked against the same
		// site-and-ancestor pool.
		while(parentChannel != null){
			WCMFilter filter3= new WCMFilter("","ChannelId=? and ISUSEDINCHILDREN=1","LinkOrder desc");//isusedinchildren=1
			filter3.addSearchValues(0, parentChannel.getId());
			crChannelObject.open(filter3);//当前栏目的父栏目
			crObjects = filterParentLinks(crChannelObject,crSiteAndParentChannelObject,crObjects);//排除相同的
			parentChannel = parentChannel.getParent();
		}		
		return crObjects;
	}
	/***
	 * 当前栏目的父栏目或者未上级的站点过滤
	 * 当前栏目的父级栏目新建的热词，如果站点中有
	 * crObjects中有则移除掉
	 * @param crChannelObject
	 * @param crSiteAndParentChannelObject
	 * @param crObjects
	 * @return
	 * @throws WCMException
	 */
	private ChannelContentLinks filterParentLinks(ChannelContentLinks crChannelObject,
			ChannelContentLinks crSiteAndParentChannelObject,ChannelContentLinks crObjects) throws WCMException{
		ChannelContentLink alinkin = null;
		ChannelContentLink oContentLink = null;
		int nSize = crChannelObject.size();
		int nSize1 = crSiteAndParentChannelObject.size();
		// Nothing is compared when either side is empty, and crObjects comes back unchanged.
		if(nSize>0 && nSize1>0){
			for(int i = 0; i <nSize;i++){
				alinkin = (ChannelContentLink)crChannelObject.getAt(i);
				if (alinkin == null)continue;
				for(int j = 0; j <nSize1;j++){
					oContentLink = (ChannelContentLink)crSiteAndParentChannelObject.getAt(j);
					if(oContentLink == null)continue;
					// A pool link is removed only when it shares the name and has a smaller id. An
					// ancestor link never removes itself, because equal ids fail the check. For
					// example, ancestor link 40 "Sports" removes site link 15 "sports", but site
					// link 50 "sports" stays.
					if(alinkin.getName().equalsIgnoreCase(oContentLink.getName()) && alinkin.getId() > oContentLink.getId()){
						crObjects.remove(oContentLink, false);
					}
				}
			}		
		}		
		// This is the same collection that was passed in, changed in place.
		return crObjects;
	}
	
	/****
	 * 获取当前栏目上的所有父栏目及当前栏目上的所有父栏目从属的站点
	 * @param nChannelId
	 * @return
	 * @throws WCMException
	 */
	public String getParentChannelWhere(int nChannelId,WCMFilter filter) throws WCMException{
		// The method returns null, not an empty string, when the channel is missing or has no
		// parent. Callers test the result with CMyString.isEmpty, so both cases add nothing.
		String sReturn = "";
		StringBuffer where = new StringBuffer();
		//当前栏目
		Channel currentChannel =  Channel.findById(nChannelId);
		if(currentChannel == null){
			return null;
		}
		//获取作用于子栏目引用的栏目
		Channel parentChannel = currentChannel.getParent();
		if(parentChannel == null){
			return null;
		}
		where.append(" or (ISUSEDINCHILDREN=1");
		where.append(" And ChannelId IN(?");
		// The nearest parent's id matches the first placeholder. Every further ancestor adds one
		// ",?" and one bound value, keeping text and values aligned.
		filter.addSearchValues(parentChannel.getId());
		parentChannel = parentChannel.getParent();
		while(parentChannel != null){
			where.append(",?");
			filter.addSearchValues(parentChannel.getId());
			parentChannel = parentChannel.getParent();
		}
		where.append(")) ");	
		// The fragment starts with " or ", so it must be appended right after an existing
		// condition, never used on its own.
		sReturn = where.toString();		
		return sReturn;
	}
	/**
	 * 获取栏目所设的热词分类
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws WCMException
	 *             可以抛出系统异常
	 */
	public Object queryLinkType(MethodContext context) throws WCMException {
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		// 宿主的ID，栏目ID
		int nChannelId = context.getValue("ChannelId", 0);
		// 栏目对象
		Channel channel = findChannelById(nChannelId);		
		// 首先，检查当前用户是否有此类对象的查看权限
		validateRight(loginUser,channel,WCMRightTypes.CONTENT_LINK_DETAIL,
				I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label2", "获取内容超链接的信息"));
		
		// 获取栏目分类Id
		int nLinkTypeId = 0;
		try
		{
			// An attribute that does not parse leaves 0, which is then passed to
			// ContentLinkType.findById.
			nLinkTypeId = Integer.parseInt(channel.getAttributeValue("ContentLinkType"));
		}
		catch (NumberFormatException e)
		{
		}

		return ContentLinkType.findById(nLinkTypeId);
	}
	
	/**
	 * 查询所有栏目热词分类，即ContentLinkTypes
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public Object queryTypes(MethodContext context) throws WCMException {
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		// Only the caller's extra filter applies here; no right check is made before the types are
		// listed.
		ContentLinkTypes crObject = new ContentLinkTypes(loginUser);
		crObject.open(context.getExtraWCMFilter());
		return crObject;
	}
	
	/**
	 * 重设栏目的热词类别
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws WCMException 
	 *             可以抛出系统异常
	 */
	public void setLinkType(MethodContext context) throws WCMException {
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		// 宿主的ID，栏目ID
		int nChannelId = context.getValue("ChannelId", 0);
		// 栏目对象
		Channel channel = findChannelById(nChannelId);		
		// 首先，检查当前用户是否有此类对象的编辑权限
		validateRight(loginUser,channel,WCMRightTypes.CONTENT_LINK_EDIT,
				I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label3", "设置栏目热词分类"));
		// A missing ContentLinkTypeId stores "0", which makes querySysLinks return an empty
		// collection for this channel.
		int nLinkTypeId = context.getValue("ContentLinkTypeId", 0);
		String sAttributes = channel.getAttribute();
		// The existing attribute string is parsed so that only the ContentLinkType key is replaced
		// and other attributes are kept when saved.
		AttributesString as = new AttributesString(sAttributes);
		as.putAttributeValue("ContentLinkType",String.valueOf(nLinkTypeId));
		channel.setAttribute(as);
		channel.save();
	}
	/**
	 * 保存超链接内容
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws Throwable
	 *             可以抛出系统异常
	 */
	public int save(MethodContext context) throws Throwable{
		// The requested id is returned whether or not anything was saved. A missing link or one
		// the user cannot edit is skipped silently.
		int nLinkId = context.getObjectId();
		ChannelContentLink oLink = ChannelContentLink.findById(nLinkId);
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();

		// canEdit is the only permission test here; no channel or site right is checked.
		if (oLink != null && oLink.canEdit(loginUser))	{		
			oLink.setName(context.getValue("LinkName"));
			oLink.save(loginUser);
		}		
		return nLinkId;
	}

	/**
	 * 根据上下文中的主键Id查找热词对象
	 * 
	 * @param MethodContext
	 *            context 方法上下文，可以从中获取传入参数和设置返回值
	 * @throws Throwable
	 *             可以抛出系统异常
	 */
	public Object findById(MethodContext context) throws Throwable {
		// 主键Id，可以通过IContextResolver的getObjectId()或者getObjectIds()获得,视情况使用，也可以另外指定
		int nObjectID = context.getObjectId();
		// Only a null result leads to the 200006 "not found" error below; any non-null object
		// passes the type check.
		ChannelContentLink item1 = ChannelContentLink.findById(nObjectID);
		ChannelContentLink item = null;
		if (item1 != null && item1 instanceof ChannelContentLink) {
			item = item1;
		}
		if (item == null)
			throw new WCMException(200006,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label4", "没有找到[Id=")
					+ nObjectID + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label5", "]的热词！"));
		return item;
	}

	/**
	 * 根据主键集合查找数据对象，未实现，始终返回null
	 * 
	 * @param context
	 *            方法上下文
	 * @return
	 * @throws Throwable
	 *             可以抛出系统异常
	 */
	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}
	
	/**
	 * 取当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		// 当前登陆用户，后续的对象操作、验证都要使用
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * Resolves a channel or throws WCMException naming the id, so every caller can rely on a
	 * non-null channel.
	 */
	private Channel findChannelById(int nChannelId) throws WCMException{
		// 栏目对象
		Channel channel = Channel.findById(nChannelId);
		if (channel == null)
			throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label6", "没有找到指定的栏目[ID=")
					+ nChannelId + "]！");
		return channel;		
	}
	
	/**
	 * 验证用户在指定权限下是否存在
	 * @param loginUser
	 * @param nRight
	 * @param operateName
	 * @throws WCMException
	 */
	private void validateRight(User loginUser, BaseChannel wcmObject,
			int nRight,String operateName) throws WCMException {
		// The denial message is assembled from the user's name, the target object's string form
		// and the operation label.
		if (!AuthServer.hasRight(loginUser, wcmObject,
				nRight))
			throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label7", "对不起，您[")
					+ loginUser.getName() + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label8", "]没有权限在(")
					+ wcmObject + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label9", ")上执行[")
					+ operateName + I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label10", "]操作！"));
	}
	
	/**
	 * 栏目或站点下基本的热词添加
	 * @param context
	 * @return
	 * @throws WCMException 
	 */
	public Object addLinkInChannel(MethodContext context) throws WCMException{
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = ContextHelper.getLoginUser();
		//栏目ID/站点ID
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId = context.getValue("SiteId", 0);
		// A positive ChannelId takes precedence. Otherwise the link is created at site level under
		// SiteId.
		if(nChannelId > 0)
		{
			Channel channel = findChannelById(nChannelId);	
			validateRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label21", "新建栏目热词"));
		}
		else
		{
			WebSite site = WebSite.findById(nSiteId);
			validateRight(loginUser, site,WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label22", "新建站点热词"));
		}			
		ChannelContentLink link = new ChannelContentLink();
		link.setName(context.getValue("LinkName"));
		link.setLinkTitle(context.getValue("LinkTitle"));
		link.setLinkUrl(context.getValue("LinkUrl"));
		// A missing LinkOrder passes -1 to setOrder, the same value importSysLinks uses.
		link.setOrder(context.getValue("LinkOrder", -1));
		// Only an exact value of 1 marks the link as inherited by child channels; any other value,
		// including a missing one, means false.
		link.setUsedInChildren(context.getValue("ISUSEDINCHILDREN", 0) == 1);
		if(nChannelId > 0)
		{
			link.setChnlId(nChannelId);
		}
		else
		{
			// A site-level link is stored with channel id 0. That is why delete, query and the
			// ownership checks filter site links by SiteId.
			link.setSiteId(nSiteId);
			link.setChnlId(0);
		}
		link.save(loginUser);
		// The id is read after save, so it is the one assigned to the new record.
		return String.valueOf(link.getId());
	}
	/**
	 * 栏目或站点下，编辑热词
	 * @param MethodContext
	 * context 方法上下文，可以从中获取传入参数和设置返回值
	 * 
	 * @return 返回id
	 * @throws WCMException 
	 */
	public Object editLinkInChannel(MethodContext context) throws WCMException{
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = ContextHelper.getLoginUser();
		//栏目ID/站点ID
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId = context.getValue("SiteId", 0);
		if(nChannelId > 0)
		{
			Channel channel = Channel.findById(nChannelId);	
			validateRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_EDIT,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label12", "编辑栏目热词"));
		}
		else
		{
			WebSite site = WebSite.findById(nSiteId);
			validateRight(loginUser, site,WCMRightTypes.CONTENT_LINK_EDIT,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label18", "编辑站点热词"));
		}
		// The link is looked up by the LinkId parameter, not by the context object id that save
		// uses.
		int nLinkId = context.getValue("LinkId", 0);
		ChannelContentLink link = ChannelContentLink.findById(nLinkId);//由lid获取
		// 热词须属于所检查的栏目或站点
		if(link == null || (nChannelId > 0 ? link.getChnlId() != nChannelId : link.getSiteId() != nSiteId)){
			throw new WCMException(200006,I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label13", "没有找到热词[Id=")+nLinkId+"]!");
		}
		if (link != null && !link.canEdit(loginUser))
		{			
			// Error 1012 is raised when canEdit fails for this user.
			throw new WCMException(1012,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label14", "无法锁定对象进行编辑!"));
		}
		link.setName(context.getValue("LinkName"));
		link.setLinkTitle(context.getValue("LinkTitle"));
		link.setLinkUrl(context.getValue("LinkUrl"));
		// Every field is overwritten from the request, so omitted values become null, -1 or false
		// rather than keeping their old values.
		link.setOrder(context.getValue("LinkOrder", -1));
		link.setUsedInChildren(context.getValue("ISUSEDINCHILDREN", 0) == 1);
		link.save(loginUser);
		return String.valueOf(nLinkId);
	}
	/**
	 * 批量创建热词 为每个栏目或者站点
	 * @param context
	 * @throws WCMException
	 */
	public void createFromFile(MethodContext context) throws WCMException{
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = ContextHelper.getLoginUser();
		//站点ID/栏目ID
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId = context.getValue("SiteId", 0);
		if(nChannelId > 0)
		{
			Channel channel = Channel.findById(nChannelId);	
			validateRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,	"ContentLinkServiceProvider.label20", "批量创建热词"));
		}
		else
		{
			WebSite site = WebSite.findById(nSiteId);
			validateRight(loginUser, site,WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label20", "批量创建热词"));
		}	
		//导入文本的文件名
		String sImportFile = context.getValue("ImportFile");
		//导入文本的物理路径
		String sTxtFileName = FilesMan.getFilesMan().mapFilePath(sImportFile,0) + sImportFile;
		//存储文件解析完的内容
		Map map = new TxtFileParserForContentLink().parse(sTxtFileName);
		// Each map value is a list of name, URL, used-in-children flag and title, at positions 0
		// to 3; the map keys themselves are not used. Every entry needs at least four items,
		// because position 3 is read in both branches.
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {			
			List list = (ArrayList)map.get(iter.next());
			ChannelContentLink channelContentLink = new ChannelContentLink();
			channelContentLink.setName((String)list.get(0));
			channelContentLink.setLinkUrl((String)list.get(1));
			if(nChannelId > 0){
				channelContentLink.setChnlId(nChannelId);
				// For channel links, position 2 must be an integer string, and only 1 means true.
				// Site links ignore position 2.
				channelContentLink.setUsedInChildren(Integer.parseInt((String)list.get(2)) == 1?true:false);
			}else{
				channelContentLink.setSiteId(nSiteId);
				channelContentLink.setChnlId(0);
			}
			channelContentLink.setLinkTitle((String)list.get(3));
			channelContentLink.save(loginUser);
		}
	}
	
	/**
	 * 设置系统内置热词
	 * @param context
	 * @throws WCMException
	 */
	public void importSysLinks(MethodContext context) throws WCMException{
		// 当前登陆用户，后续的对象操作、验证都要使用
		User loginUser = getLoginUser();
		//栏目ID/站点ID
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId = context.getValue("SiteId", 0);
		// When sameNameOpera is 0, links whose name already exists in the target are skipped. Any
		// other value overwrites them with the system link's data.
		int nSameNameOpera = context.getValue("sameNameOpera", 0);
		if(nChannelId > 0)
		{
			Channel channel = findChannelById(nChannelId);	
			validateRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label15", "设置栏目热词"));
		}
		else
		{
			WebSite site = WebSite.findById(nSiteId);
			validateRight(loginUser, site,WCMRightTypes.CONTENT_LINK_ADD,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label19", "设置站点热词"));
		}	
		//从页面选择的热词分类
		String sContentLinkTypeIds = context.getValue("ContentLinkTypeIds");//2,3,
		// Non-numeric type ids are skipped. For example, "2,x,3," gives "ContentLinkType in(?,?)"
		// bound to 2 and 3. If no id is valid, the method returns without change.
		if(!CMyString.isEmpty(sContentLinkTypeIds)){
			// 分类Id作为参数绑定，非数字的项忽略
			WCMFilter filter = new WCMFilter("", "", "ContentLinkType,ContentLinkId desc");
			StringBuffer sWhere = new StringBuffer();
			String[] arTypeIds = sContentLinkTypeIds.split(",");
			for(int k = 0; k < arTypeIds.length; k++){
				try{
					int nTypeId = Integer.parseInt(arTypeIds[k].trim());
					sWhere.append(sWhere.length() == 0 ? "?" : ",?");
					filter.addSearchValues(nTypeId);
				}catch(NumberFormatException e){
				}
			}
			if(sWhere.length() == 0)
				return;
			filter.setWhere("ContentLinkType in(" + sWhere.toString() + ")");
			ContentLinks contentLinks = new ContentLinks(loginUser);
			contentLinks.open(filter);
			ContentLink oContentLink = null;
			ChannelContentLink oInContentLink = null;
			int nLinkId = 0;
			int nSize = contentLinks.size();	
			for(int i = 0; i < nSize;i++){
				oContentLink = (ContentLink)contentLinks.getAt(i);
				if(oContentLink == null)continue;
				// The name lookup is limited to the target channel, or to the site when ChannelId
				// is 0.
				if(nChannelId > 0){
					nLinkId = existsLink(oContentLink,nChannelId,true);
				}
				else{
					nLinkId = existsLink(oContentLink,nSiteId,false);
				}
				//如果栏目或站点下的热词不存在或者已存在，存在且批量选择的是覆盖
				if(nLinkId == 0 || nSameNameOpera != 0){
					if(nLinkId == 0){
						oInContentLink = new ChannelContentLink();//新建
					}
					else{
						oInContentLink = ChannelContentLink.findById(nLinkId);//编辑
					}
					if(nChannelId > 0){
						oInContentLink.setChnlId(nChannelId);
					}
					else{
						oInContentLink.setSiteId(nSiteId);
						oInContentLink.setChnlId(0);
					}
					oInContentLink.setName(oContentLink.getName());
					oInContentLink.setLinkTitle(oContentLink.getLinkTitle());
					oInContentLink.setLinkUrl(oContentLink.getLinkUrl());
					// The order is reset to -1 on both creation and overwrite. The source system
					// link id is recorded on the copy.
					oInContentLink.setOrder(-1);
					oInContentLink.setSysContentLinkId(oContentLink.getId());
					oInContentLink.save(loginUser);
				}
			}			
		}
	}
	
	/**
	 * Looks up a same-named link in the given channel or site with direct SQL. It returns the
	 * LinkId of the first row found, or 0 when there is none or when any exception occurs.
	 */
	private int existsLink(ContentLink oContentLink,int nId,boolean bIsChannelIn){
		String sWhere = bIsChannelIn? "ChannelId=?" : "SiteId=?";
		int nLinkId = 0;
		// Both the name and the scope id are bound parameters; only the fixed column name is
		// chosen by the boolean.
		String sql = "SELECT LinkId FROM WcmChannelContentLink WHERE LinkName=? AND " + sWhere;
		// The shared manager is created on first use and kept for later calls.
		if(m_oDbManager == null)
			m_oDbManager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rst = null;
		try
		{
			conn = m_oDbManager.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, oContentLink.getName());
			stmt.setInt(2, nId);
			rst = stmt.executeQuery();
			// Only the first matching row is read; further duplicates are ignored.
			if (rst.next())
			{
				nLinkId = rst.getInt(1);
			}
		}
		catch (Exception e)
		{			
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ex)
				{
				}
			}
			// The connection is handed back in finally, so it is released even when the query
			// throws.
			m_oDbManager.freeConnection(conn);
		}	
		return nLinkId;
	}
	/**
	 * 修改热词顺序
	 * 
	 * @param context
	 * @return 返回新顺序值
	 */
	public Object changeOrder(MethodContext context) throws WCMException{
		int nObjectID = context.getValue("LinkId", 0);//当前热词id
		int nChannelId = context.getValue("ChannelId", 0);
		int nSiteId = context.getValue("SiteId", 0);
		User loginUser = ContextHelper.getLoginUser();		
		ChannelContentLink link = ChannelContentLink.findById(nObjectID);//当前热词
		// 热词须属于所检查的栏目或站点
		if (link == null || (nChannelId > 0 ? link.getChnlId() != nChannelId : link.getSiteId() != nSiteId))
			throw new WCMException(200006,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label13", "没有找到热词[Id=")
							+ nObjectID + "]!");
		if(nChannelId > 0)
		{
			Channel channel = findChannelById(nChannelId);	
			validateRight(loginUser, channel,
					WCMRightTypes.CONTENT_LINK_EDIT,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label12", "编辑栏目热词"));
		}
		else
		{
			WebSite site = WebSite.findById(nSiteId);
			validateRight(loginUser, site,WCMRightTypes.CONTENT_LINK_EDIT,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label18", "编辑站点热词"));
		}		
		// Error 1012 is raised when the link cannot be edited by this user.
		if (!link.canEdit(loginUser))		
			throw new WCMException(1012,
					I18NMessage.get(ContentLinkServiceProvider.class,"ContentLinkServiceProvider.label16", "不能锁定对象完成进行修改！"));
		int nOldOrder = link.getOrder();
		// If NewOrder is absent, it defaults to the current order, and nothing is saved.
		int nNewOrder = context.getValue("NewOrder", nOldOrder);
		if (nNewOrder != nOldOrder)
		{
			link.setOrder(nNewOrder);
			link.save(loginUser);
		}
		// The order is returned as a string: the new value, or the unchanged one when no save
		// happened.
		return String.valueOf(nNewOrder);
	}
}
