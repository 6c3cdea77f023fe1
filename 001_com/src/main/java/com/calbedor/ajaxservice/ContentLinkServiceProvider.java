/*
 * Handles service calls that list, create, edit, reorder, delete and import content links, each of
 * which belongs either to a channel or, with ChannelId 0, to a website. Most public methods follow
 * the same path: read parameters from the MethodContext, take the logged-in user from
 * ContextHelper, check a right on the channel or site through AuthServer, then read or write
 * ChannelContentLink records through WCMFilter-driven collections. A link flagged ISUSEDINCHILDREN
 * is inherited by descendant channels, which is why the channel queries walk the parent chain and
 * build one placeholder per ancestor. System links (ContentLink) are grouped by a type id stored
 * in a channel attribute, and they can be copied into a channel or site. One static DBManager, set
 * lazily, backs the direct SQL lookup that import uses to find a link of the same name.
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
import com.calbedor.components.wcm.contentlink.IVContentLinkParser;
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

/**
 * 热词
 */
public class ContentLinkServiceProvider implements IGlueServiceProvider
{
    /**
     * Changes only the name of the link identified by the context object id. If the link is
     * missing or canEdit refuses, nothing is written, and the requested id is returned in either
     * case.
     */
    @Override
	public int save(MethodContext _methodContext) throws Throwable
    {
        int nLinkId = _methodContext.getObjectId();
        ChannelContentLink link = ChannelContentLink.findById(nLinkId);
        User loginUser=getLoginUser();
        if(link!=null && link.canEdit(loginUser)){
        	link.setName(_methodContext.getValue("LinkName"));
        	link.save(loginUser);
        }
        return nLinkId;
    }

    
    /**
     * Deletes the links whose ids arrive comma-separated in the object ids, but only those owned
     * by the given channel or, when ChannelId is 0, by the given site. The right check runs before
     * any filter is built.
     */
    @Override
	public void delete(MethodContext _methodContext) throws Throwable
    {
        String linkIds=_methodContext.getObjectIds();
        if(CMyString.isEmpty(linkIds)){
        	return;
        }
        
        User currUser = ContextHelper.getLoginUser();
        int nChannelId = _methodContext.getValue("ChannelId",0);
        int nSiteId = _methodContext.getValue("SiteId",0);
        
        // ChannelId takes precedence: when both ids are non-zero, SiteId is ignored for both the
        // right check and the owner condition.
        if(nChannelId!=0){
        	Channel channel = findChannelById(nChannelId);
        	//删除热词
        	validateRight(currUser, channel, WCMRightTypes.CONTENT_LINK_DELETE, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label1", "删除热词"));
        }else{
        	if(nSiteId==0){
        		throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label18", "没有传入有效的ChannelId或SiteId!"));
        	}
        	
        	WebSite website = WebSite.findById(nSiteId);
        	if(website==null){
        		throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label17", "没有找到指定的站点[ID=")+nSiteId+"]！");
        	}
        	//删除热词
        	validateRight(currUser, website, WCMRightTypes.CONTENT_LINK_DELETE, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label1", "删除热词"));
        }

        // The owner id is bound first and each link id gets its own placeholder after it. For
        // example, ChannelId 5 and ids "3, 7" give "ChannelId=? and LinkId in(?,?)" with values 5,
        // 3, 7. Because of the owner condition, listed ids that belong to another channel or site
        // are not matched.
        StringBuffer sWhere = new StringBuffer(nChannelId!=0 ? "ChannelId=?" : "SiteId=?");
        WCMFilter filter = new WCMFilter("", "", "");
        filter.addSearchValues(nChannelId!=0 ? nChannelId : nSiteId);
        String[] arLinkIds = linkIds.split(",");
        sWhere.append(" and LinkId in(");
        for(int i=0;i<arLinkIds.length;i++){
        	sWhere.append(i>0 ? ",?" : "?");
        	// A non-numeric id makes parseInt throw NumberFormatException here, before anything is
        	// opened or removed.
        	filter.addSearchValues(Integer.parseInt(arLinkIds[i].trim()));
        }
        sWhere.append(")");
        filter.setWhere(sWhere.toString());
        ChannelContentLinks links=new ChannelContentLinks(currUser);
        links.open(filter);
        // Only the links loaded by the filter above are in the collection, so only those are
        // removed.
        links.removeAll(true);
    }

    /**
     * Returns the system links whose type equals the channel's ContentLinkType attribute, narrowed
     * by any extra filter from the request. If the attribute is missing or not a positive number,
     * the collection is returned without being opened.
     */
    public Object querySysLinks(MethodContext _methodContext) throws Throwable {
    	User loginUser = getLoginUser();
        Channel channel = findChannelById(_methodContext.getValue("ChannelId",0));
        //获取内容超链接的信息
        validateRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_LIST, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label2", "获取内容超链接的信息"));
        int nLinkType = 0;
        
        //只要获取了热词的类型信息（热词类别）
        try {
        	// A null attribute value also ends up in the catch, because parseInt throws
        	// NumberFormatException on null. nLinkType then stays 0.
        	String sLinkType = channel.getAttributeValue("ContentLinkType");
        	nLinkType = Integer.parseInt(sLinkType);
		} catch (NumberFormatException e) {
		}
		
        ContentLinks links = new ContentLinks(loginUser);
        if(nLinkType<=0){
        	return links;
        }
        
        WCMFilter filter = new WCMFilter("", "ContentLinkType=?", "");
        filter.addSearchValues(0,nLinkType);
        filter.mergeWith(_methodContext.getExtraWCMFilter());
        
        links.open(filter);
        
        return links;
    }

	/**
	 * Lists the links of a channel, or of a site when ChannelId is not positive. For a channel,
	 * the query also includes inheritable links of every ancestor channel. With containsSite it
	 * adds the site's links too, and same-name duplicates are then removed by excludeSimilar.
	 */
	@Override
	public Object query(MethodContext _methodContext) throws Throwable
    {
		User loginUser = getLoginUser();
		int nChnlId = _methodContext.getValue("ChannelId",0);
		//站点Id
		int nSiteId = _methodContext.getValue("SiteId",0);
        //boolean类型，true:同时包含站点的热词
		boolean bContainsSite=_methodContext.getValue("containsSite",false);
		
		int nTempSiteId=0;
		if(nChnlId>0){
			Channel channel = findChannelById(nChnlId);
			nTempSiteId=channel.getSiteId();
			// Without CONTENT_LINK_LIST, the call still passes if the user holds right index 32 or
			// 31 on the channel. Otherwise it throws the same message text that validateRight
			// builds.
			if(!AuthServer.hasRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_LIST)){
				if(!AuthServer.hasRight(loginUser, channel, 32) && !AuthServer.hasRight(loginUser, channel, 31)){
					throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label7", "对不起，您[")+loginUser.getName()+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label8", "]没有权限在(")+channel+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label9", ")上执行[")+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label2", "获取内容超链接的信息")+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label10", "]操作！"));
				}
			}	
		}
		
		ChannelContentLinks links=new ChannelContentLinks(loginUser);
        
        // OrderBy is placed into the SQL as text rather than bound as a parameter. It is used only
        // if isOrderByClause accepts it; otherwise the default "LinkOrder desc" applies.
        String orderBy = _methodContext.getValue("OrderBy");
        if (CMyString.isEmpty(orderBy) || !isOrderByClause(orderBy))
            orderBy = "LinkOrder desc";
        WCMFilter filter = new WCMFilter("", "", orderBy);

        
        // Example: channel 8 in site 2 with ancestors 4 and 1, containsSite true, gives
        // "ChannelId=? or SiteId=? or (ISUSEDINCHILDREN=1 And ChannelId IN(?,?)) " bound to 8, 2,
        // 4, 1. The indexed addSearchValues calls fill the first slots, and getParentChannelWhere
        // appends the rest in placeholder order.
        if(nChnlId>0){
        	StringBuffer sWhere = new StringBuffer();
        	if(bContainsSite){
        		sWhere.append("ChannelId=? or SiteId=?");
        		filter.addSearchValues(0,nChnlId);
        		filter.addSearchValues(1,nTempSiteId);
        	}else{
        		sWhere.append("ChannelId=?");
        		filter.addSearchValues(0,nChnlId);
        	}
        	
    		String sParentWhere=getParentChannelWhere(nChnlId,filter);
    		if(!CMyString.isEmpty(sParentWhere)){
    			sWhere.append(sParentWhere);
    		}
    		
        	filter.setWhere(sWhere.toString());
        }else{
        	//获取站点热词
        	filter.setWhere("SiteId=?");
        	// The site branch performs no right check on the site.
        	filter.addSearchValues(0,nSiteId);
        }
        
        filter.mergeWith(_methodContext.getExtraWCMFilter());
        
        links.open(filter);
        // Without containsSite, channel links and inherited ancestor links are returned as
        // queried, including same-name entries.
        if(!bContainsSite){
        	//不包括站点
        	return links;
        }
        //需要排除站点、父栏目相同的link
        return excludeSimilar(links, nChnlId, nTempSiteId);
    }
	
	/**
	 * Removes from _sLinks the site and ancestor links that are shadowed by same-name links. First
	 * it uses links of the current channel, comparing names case-insensitively. Then, for each
	 * ancestor, it uses that ancestor's inheritable links through filterParentLinks. Returns null
	 * if the channel no longer exists.
	 */
	private ChannelContentLinks excludeSimilar(ChannelContentLinks _sLinks, int _sChnlId, int _sSiteId)throws WCMException {
		ChannelContentLinks currLinks=null;
		ChannelContentLinks tempLinks=null;
		ChannelContentLinks parentAndSiteLinks=null;
		ChannelContentLink currLink=null;
		ChannelContentLink tempLink=null;
		
		User loginUser = getLoginUser();
		
		currLinks=new ChannelContentLinks(loginUser);
		tempLinks=new ChannelContentLinks(loginUser);
		parentAndSiteLinks=new ChannelContentLinks(loginUser);
		
		// Each lookup is ordered by LinkOrder desc. currLinks holds every link of the current
		// channel, whether or not the link is inheritable.
		WCMFilter filter = new WCMFilter("","ChannelId=?","LinkOrder desc");
		filter.addSearchValues(0,_sChnlId);
		
		//所有在当前栏目的所有热词，不过滤条件是否继承
		currLinks.open(filter);
		
		filter = new WCMFilter("","SiteId=?","LinkOrder desc");
		filter.addSearchValues(0,_sSiteId);
		//所有在当前站点中的热词，不过滤条件是否继承
		tempLinks.open(filter);
		
		// parentAndSiteLinks uses the same site-or-inherited-ancestor condition as query, so its
		// members can appear in _sLinks.
		filter = new WCMFilter("","","LinkOrder desc");
		StringBuffer sWhere = new StringBuffer();
		sWhere.append("SiteId=?");
		filter.addSearchValues(0,_sSiteId);

		String sParentWhere=getParentChannelWhere(_sChnlId,filter);
		if(!CMyString.isEmpty(sParentWhere)){
			sWhere.append(sParentWhere);
		}
		
		filter.setWhere(sWhere.toString());
		//查询出所有在父栏目与站点中的热词
		parentAndSiteLinks.open(filter);
		
		//currLinks与站点与父栏目中同名的进行排除自己
		if(currLinks.size()>0 && parentAndSiteLinks.size()>0){
			for(int i=0;i<currLinks.size();i++){
				currLink=(ChannelContentLink)currLinks.getAt(i);
				if(currLink==null){
					continue;
				}
				for(int j=0;j<parentAndSiteLinks.size();j++){
					tempLink=(ChannelContentLink)parentAndSiteLinks.getAt(j);
					if(tempLink==null){
						continue;
					}
					//同名时去掉站点或父栏目中的热词
					if(currLink.getName().equalsIgnoreCase(tempLink.getName())){
						_sLinks.remove(tempLink,false);
					}
				}
			}
		}
		
		Channel currChannel=Channel.findById(_sChnlId);
		if(currChannel==null){
			return null;
		}
		
		// Walks from the direct parent to the root, reusing currLinks for each ancestor's
		// inheritable links. The full parent-and-site set is the candidate list at every step.
		Channel parent=currChannel.getParent();
		while(parent!=null){
			filter = new WCMFilter("", "ChannelId=? and ISUSEDINCHILDREN=1", "LinkOrder desc");
			filter.addSearchValues(0,parent.getId());

			currLinks.open(filter);

			//去除在父栏目中同名的热词，过滤条件：1.是否有继承 2.同名热词的ID小于父栏目中的热词
			_sLinks=filterParentLinks(currLinks,parentAndSiteLinks,_sLinks);
			
			parent=parent.getParent();
		}
		return _sLinks;
	}
	
	/**
	 * 去除在父栏目中同名的热词，过滤条件：1.是否有继承 2.同名热词的ID小于父栏目中的热词
	 * @param _siteLinks 父栏目的即有在继承的热词
	 * @param _siteAndParentLinks 父栏目及站点中所有的热词
	 * @param _resultLinks 需要被删除的热词所在的集合
	 * @throws WCMException
	 */
	private ChannelContentLinks filterParentLinks(ChannelContentLinks _siteLinks, ChannelContentLinks _siteAndParentLinks,ChannelContentLinks _resultLinks)throws WCMException {
		ChannelContentLink currLink=null;
		ChannelContentLink tempLink=null;
		
		//currLinks与站点与父栏目中同名的进行排除自己
		if(_siteLinks.size()>0 && _siteAndParentLinks.size()>0){
			for(int i=0;i<_siteLinks.size();i++){
				currLink=(ChannelContentLink)_siteLinks.getAt(i);
				if(currLink==null){
					continue;
				}
				for(int j=0;j<_siteAndParentLinks.size();j++){
					tempLink=(ChannelContentLink)_siteAndParentLinks.getAt(j);
					if(tempLink==null){
						continue;
					}
					if(currLink.getName().equalsIgnoreCase(tempLink.getName()) && currLink.getId()>tempLink.getId()){
						_resultLinks.remove(tempLink,false);
					}
				}
			}
		}
		return _resultLinks;
	}
	
	/**
	 * Returns a fragment that starts with " or ", so it must be appended after an existing
	 * condition. It adds one search value per ancestor, from the direct parent up to the root,
	 * after the values already in the filter. Returns null and adds no values when the channel is
	 * missing or has no parent.
	 */
	public String getParentChannelWhere(int _nChannelId, WCMFilter filter) throws WCMException{
		StringBuffer sWhere = new StringBuffer();
		Channel currChannel=Channel.findById(_nChannelId);
		if(currChannel==null){
			return null;
		}
		
		Channel parent=currChannel.getParent();
		if(parent==null){
			return null;
		}
		
		sWhere.append(" or (ISUSEDINCHILDREN=1 And ChannelId IN(?");
		filter.addSearchValues(parent.getId());
		parent=parent.getParent();
		while(parent!=null){
			sWhere.append(",?");
			filter.addSearchValues(parent.getId());
			parent=parent.getParent();
		}
		sWhere.append(")) ");
		return sWhere.toString();
	}
	
	/**
	 * Reads the type id from the channel's ContentLinkType attribute, using 0 when it is missing
	 * or not numeric. Returns whatever ContentLinkType.findById gives for that id.
	 */
	public Object queryLinkType(MethodContext _context) throws WCMException {
		User loginUser = getLoginUser();
		//取得栏目
		Channel channel = findChannelById(_context.getValue("ChannelId",0));
		//检查权限
		validateRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_DETAIL, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label2", "获取内容超链接的信息"));
		//得到热词分类
        int nLinkType = 0;
        
		try {
			String sLinkType=channel.getAttributeValue("ContentLinkType");
			nLinkType=Integer.parseInt(sLinkType);
		} catch (NumberFormatException e) {
		}
		
		return ContentLinkType.findById(nLinkType);
	}
	
	/**
	 * Lists the link types with no right check, limited only by the request's extra filter.
	 */
	public Object queryTypes(MethodContext _context) throws WCMException {
		User loginUser = getLoginUser();
		ContentLinkTypes types = new ContentLinkTypes(loginUser);
		types.open(_context.getExtraWCMFilter());
		return types;
	}

	/**
	 * Writes ContentLinkType into the channel's attribute string and keeps the other attributes.
	 * If ContentLinkTypeId is absent it stores 0, which querySysLinks treats as no type.
	 */
	public void setLinkType(MethodContext _context) throws WCMException{
		User loginUser = getLoginUser();
		Channel channel = findChannelById(_context.getValue("ChannelId",0));
		//设置栏目热词分类
		validateRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_EDIT, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label3", "设置栏目热词分类"));
		
		int nLinkTypeId = _context.getValue("ContentLinkTypeId",0);
		String attr = channel.getAttribute();
		AttributesString attrs = new AttributesString(attr);
		attrs.putAttributeValue("ContentLinkType",String.valueOf(nLinkTypeId));
		channel.setAttribute(attrs);
		channel.save();
	}
   
    /**
     * Throws WCMException with code 200006 when no link has the given object id.
     */
    @Override
	public Object findById(MethodContext _methodContext) throws Throwable
    {
        int nId = _methodContext.getObjectId();
        
        ChannelContentLink link = ChannelContentLink.findById(nId);
        if(link==null && link==null) {
            throw new WCMException(200006 , I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label4", "没有找到[Id=") + nId + I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label5", "]的热词！"));
        }
        
        return link;
    }

    @Override
	public Object findByIds(MethodContext _methodContext) throws Throwable {
        return null;
    }
	
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * Each comma-separated item must be an identifier, optionally dotted, optionally followed by
     * asc or desc, in any letter case. For example, "LinkOrder desc, LinkId" passes. "LinkOrder
     * desc limit 1" fails, and so does ",LinkId", because the empty first item does not match.
     */
    private static boolean isOrderByClause(String _sOrderBy) {
        String[] arItems = _sOrderBy.split(",");
        for (int i = 0; i < arItems.length; i++) {
            if (!arItems[i].trim().matches("(?i)[A-Za-z_][A-Za-z0-9_.]*(\\s+(asc|desc))?")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Throws instead of returning null, so callers can use the channel directly.
     */
    private Channel findChannelById(int _nObjectId) throws WCMException {
    	Channel channel = Channel.findById(_nObjectId);
        if(channel==null) {
            throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label6", "没有找到指定的栏目[ID=")+_nObjectId+"]！");
        }
        return channel;
    }
    
	/**
	 * Throws a localized WCMException that names the user, the channel or site, and the operation
	 * when the right is missing.
	 */
	private void validateRight(User _loginUser, BaseChannel _channelOrSite, int _nRightIndex, String _sOperDesc) throws WCMException {
        if(!AuthServer.hasRight(_loginUser, _channelOrSite, _nRightIndex)) {
            throw new WCMException(I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label7", "对不起，您[")+_loginUser.getName()+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label8", "]没有权限在(")+_channelOrSite+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label9", ")上执行[")+_sOperDesc+I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label10", "]操作！")) ;
        }
    }
	
	
	/**
	 * Creates a link owned by the channel if ChannelId is positive; otherwise it is owned by the
	 * site, with ChannelId 0. LinkOrder defaults to -1, and only ISUSEDINCHILDREN=1 makes the link
	 * inheritable. Returns the id that the save assigns, as a string.
	 */
	public Object addLinkInChannel(MethodContext _context) throws WCMException {
		User currUser = ContextHelper.getLoginUser();
		
		int nChnlId = _context.getValue("ChannelId",0);
		int nSiteId = _context.getValue("SiteId",0);
		if(nChnlId>0){
			Channel channel = findChannelById(nChnlId);
			//该栏目是否有新建热词的权限
			validateRight(currUser, channel, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label21", "新建栏目热词"));
		}else{
			WebSite website = WebSite.findById(nSiteId);
			//该站点是否有新建热词的权限
			validateRight(currUser, website, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label22", "新建站点热词"));
		}
        
		ChannelContentLink link = new ChannelContentLink();
        
		link.setName(_context.getValue("LinkName"));
		link.setLinkTitle(_context.getValue("LinkTitle"));
        link.setLinkUrl(_context.getValue("LinkUrl"));
        link.setOrder(_context.getValue("LinkOrder", -1));
        
        boolean bUsedChildren=_context.getValue("ISUSEDINCHILDREN", 0) == 1;
        link.setUsedInChildren(bUsedChildren);
        if(nChnlId>0){
        	link.setChnlId(nChnlId);
        }else{
        	link.setSiteId(nSiteId);
        	link.setChnlId(0);
        }
        
        link.save(currUser);

		return String.valueOf(link.getId());
	}


	
	/**
	 * Besides loading the link by id, it runs a second query that requires the link to belong to
	 * the given channel or site. If either lookup finds nothing, it throws code 200006, and if
	 * canEdit refuses, it throws 1012. Every field is then overwritten: an absent LinkOrder
	 * becomes -1 and an absent ISUSEDINCHILDREN becomes false.
	 */
	public Object editLinkInChannel(MethodContext _context) throws WCMException {
		User currUser = ContextHelper.getLoginUser();
		
		int nChannelId = _context.getValue("ChannelId",0);
		int nSiteId = _context.getValue("SiteId",0);
		if(nChannelId>0){
	        Channel channel = Channel.findById(nChannelId);
			//该栏目是否有对热词编辑的权限
			validateRight(currUser, channel, WCMRightTypes.CONTENT_LINK_EDIT, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label12", "编辑栏目热词"));
		}else{
			WebSite website = WebSite.findById(nSiteId);
			//该站点是否有对热词编辑的权限
			validateRight(currUser, website, WCMRightTypes.CONTENT_LINK_EDIT, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label18", "编辑站点热词"));
		}
		
		int nLinkId = _context.getValue("LinkId",0);
        ChannelContentLink link = ChannelContentLink.findById(nLinkId);
        WCMFilter ownFilter = new WCMFilter("", nChannelId>0 ? "LinkId=? and ChannelId=?" : "LinkId=? and SiteId=?", "");
        ownFilter.addSearchValues(0,nLinkId);
        ownFilter.addSearchValues(1,nChannelId>0 ? nChannelId : nSiteId);
        ChannelContentLinks ownLinks=new ChannelContentLinks(currUser);
        ownLinks.open(ownFilter);
        if(link==null || ownLinks.size()==0) {
            throw new WCMException(200006 , I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label13", "没有找到热词[Id=") + nLinkId + "]!");
        }
        if(!link.canEdit(currUser)) {
            throw new WCMException(1012 , I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label14", "无法锁定对象进行编辑!"));
        }

		link.setName(_context.getValue("LinkName"));
		link.setLinkTitle(_context.getValue("LinkTitle"));
		link.setLinkUrl(_context.getValue("LinkUrl"));
		link.setOrder(_context.getValue("LinkOrder", -1));	
		
		boolean bUsedChildren=_context.getValue("ISUSEDINCHILDREN", 0) == 1;
		link.setUsedInChildren(bUsedChildren);		
		link.save(currUser);

		return String.valueOf(nLinkId);
	}


	/**
	 * Resolves ImportFile through FilesMan, parses it into a map of lists, and saves one new link
	 * per entry. List index 0 is the name, 1 the URL, 2 the inheritance flag and 3 the title.
	 * Index 2 is read only for channel links.
	 */
	public void createFromFile(MethodContext _context) throws WCMException {
        User currUser = ContextHelper.getLoginUser();
        int nChannelId = _context.getValue("ChannelId",0);
		int nSiteId = _context.getValue("SiteId",0);
        if(nChannelId>0){
	        Channel channel = Channel.findById(nChannelId);
			//该栏目是否有批量创建热词的权限
			validateRight(currUser, channel, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label20", "批量创建热词"));
        }else{
        	WebSite website = WebSite.findById(nSiteId);
        	//该站点是否有批量创建热词的权限
			validateRight(currUser, website, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label20", "批量创建热词"));
        }
		
		String sImportFile = _context.getValue("ImportFile");
		sImportFile = FilesMan.getFilesMan().mapFilePath(sImportFile, 0) + sImportFile;
		IVContentLinkParser parser = new TxtFileParserForContentLink();
		Map map = parser.parse(sImportFile);
		Object key = null; 
        Iterator it = map.keySet().iterator();
        while(it.hasNext()){
        	key = it.next();
        	List infoList = (ArrayList)map.get(key);

        	ChannelContentLink contentLink = new ChannelContentLink();
        	
        	contentLink.setName((String)infoList.get(0));
        	contentLink.setLinkUrl((String)infoList.get(1));
        	if(nChannelId>0){
        		contentLink.setChnlId(nChannelId);
        		// A non-numeric flag throws NumberFormatException at this point; entries saved
        		// before it stay saved.
        		boolean bUsedInChildren = Integer.parseInt((String)infoList.get(2))==1;
        		contentLink.setUsedInChildren(bUsedInChildren);
        	}else{
        		contentLink.setSiteId(nSiteId);
	        	contentLink.setChnlId(0);
	        }
        	contentLink.setLinkTitle((String)infoList.get(3));
        	
        	contentLink.save(currUser);
        }
	}

	/**
	 * Copies system links of the listed types into the channel, or into the site when ChannelId is
	 * not positive. When sameNameOpera is 0, a name already present in the target is skipped. Any
	 * other value overwrites the existing link of that name.
	 */
	public void importSysLinks(MethodContext _context) throws WCMException {
		User loginUser = getLoginUser();
		//栏目Id
		int nChnlId = _context.getValue("ChannelId",0);
		int nSiteId = _context.getValue("SiteId",0);
		//nSameNameOpera==1，为有相同时覆盖
		int nSameNameOpera = _context.getValue("sameNameOpera",0);
		
		if(nChnlId>0){
	        Channel channel = findChannelById(nChnlId);
			//设置栏目热词
			validateRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label15", "设置栏目热词"));
		}else{
			WebSite website = WebSite.findById(nSiteId);
			//设置站点热词
			validateRight(loginUser, website, WCMRightTypes.CONTENT_LINK_ADD, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label19", "设置站点热词"));
		}
		
		String linktypeIds=_context.getValue("ContentLinkTypeIds");
		if(CMyString.isEmpty(linktypeIds)){
			return;
		}
		//只保留数字形式的分类Id，避免拼入SQL的内容被篡改
		StringBuffer sTypeIds = new StringBuffer();
		String[] arTypeIds = linktypeIds.split(",");
		// Example: "3, x,5" keeps "3,5". If no item is numeric, the method returns without
		// changes.
		for(int k=0;k<arTypeIds.length;k++){
			try {
				int nTypeId = Integer.parseInt(arTypeIds[k].trim());
				if(sTypeIds.length()>0){
					sTypeIds.append(',');
				}
				sTypeIds.append(nTypeId);
			} catch (NumberFormatException e) {
			}
		}
		if(sTypeIds.length()==0){
			return;
		}
		String sWhere = "ContentLinkType in(" + sTypeIds + ")";
		// Results come grouped by type and, within each type, by descending ContentLinkId.
		WCMFilter filter = new WCMFilter("", sWhere, "ContentLinkType,ContentLinkId desc");

		ContentLinks links=new ContentLinks(loginUser);
		links.open(filter);
		
		ContentLink link=null;
		ChannelContentLink chnlLink=null;
		int linkId=0;
		int size=links.size();
		for(int i=0;i<size;i++){
			link=(ContentLink)links.getAt(i);
			if(link==null){
				continue;
			}
			
			if(nChnlId>0){
				linkId=existsLink(link, nChnlId, true);
			}else{
				linkId=existsLink(link, nSiteId, false);
			}
			
			if(linkId!=0 && nSameNameOpera==0){
				continue;
			}
			
			// An overwritten link is reloaded by the id that existsLink found, so it keeps its
			// identity. Each copied link gets order -1 and records its source through
			// SysContentLinkId.
			if(linkId!=0){
				chnlLink=ChannelContentLink.findById(linkId);
			}else{
				chnlLink=new ChannelContentLink();
			}
			
			if(nChnlId>0){
				chnlLink.setChnlId(nChnlId);
			}else{
				chnlLink.setSiteId(nSiteId);
				chnlLink.setChnlId(0);
			}
			
			chnlLink.setName(link.getName());
			chnlLink.setLinkTitle(link.getLinkTitle());
			chnlLink.setLinkUrl(link.getLinkUrl());
			chnlLink.setOrder(-1);
			chnlLink.setSysContentLinkId(link.getId());

			chnlLink.save(loginUser);
		}
	}

	/**
	 * Looks for a link of the same name in the target, filtering on ChannelId when flag is true
	 * and on SiteId otherwise. Returns the first matching LinkId, or 0 when there is none or when
	 * any exception occurs, so a failed lookup is handled as a new link.
	 */
	private int existsLink(ContentLink link, int nObjectId, boolean flag) {
		String sWhere = flag ? "ChannelId=?" : "SiteId=?";

		String sql = "SELECT LinkId FROM WcmChannelContentLink WHERE LinkName=? AND " + sWhere;
		// Lazily assigns the shared static manager on the first call.
		if (m_oDbManager == null) {
			m_oDbManager = DBManager.getDBManager();
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = m_oDbManager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, link.getName());
			pstmt.setInt(2, nObjectId);
			ResultSet rs = pstmt.executeQuery();
			int id = 0;
			if (rs.next()) {
				id = rs.getInt(1);
			}
			return id;
		} catch (Exception e) {
			return 0;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			// The connection goes back to the manager in finally, on both the success path and the
			// exception path.
			m_oDbManager.freeConnection(conn);
		}
	}
	
	/**
	 * 修改热词的顺序
	 */
	public Object changeOrder(MethodContext _context) throws WCMException {
		int nLinkId=_context.getValue("LinkId",0);
		int nChnlId=_context.getValue("ChannelId",0);
		int nSiteId=_context.getValue("SiteId",0);
		
		User loginUser=ContextHelper.getLoginUser();
		ChannelContentLink link=ChannelContentLink.findById(nLinkId);
		if(link==null) {
            throw new WCMException(200006 , I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label13", "没有找到热词[Id=") + nLinkId + "]!");
        }
		
		if(nChnlId>0){
			Channel channel = findChannelById(nChnlId);
			//该栏目是否有对热词编辑的权限
			validateRight(loginUser, channel, WCMRightTypes.CONTENT_LINK_EDIT, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label12", "编辑栏目热词"));
		}else{
			WebSite website = WebSite.findById(nSiteId);
			//该站点是否有对热词编辑的权限
			validateRight(loginUser, website, WCMRightTypes.CONTENT_LINK_EDIT, I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label18", "编辑站点热词"));
		}
		
		if(!link.canEdit(loginUser)) {
            throw new WCMException(1012 , I18NMessage.get(ContentLinkServiceProvider.class, "ContentLinkServiceProvider.label16", "不能锁定对象完成进行修改！"));
        }
		int nOldOrder=link.getOrder();
		int nNewOrder=_context.getValue("NewOrder",nOldOrder);
		
		if(nNewOrder!=nOldOrder){
			link.setOrder(nNewOrder);
			link.save(loginUser);
		}
		
	    return String.valueOf(nNewOrder);
	}
	
	/**
	 * Shared by all instances and calls; it stays null until existsLink first needs it.
	 */
	private static DBManager m_oDbManager = null;
}
