/*
 * Builds WCMFilter objects that select document rows from WCMChnlDoc for one channel, several
 * channels, one site or several sites, and opens a channel's documents with such a filter. Each
 * public builder first asks isQueryInDocument whether the caller's filter, or the channel's own
 * query and order, mentions WCMDocument. If so, it hands off to a private twin that adds
 * WCMDocument to the FROM list, qualifies columns with WCMChnlDoc and joins on DocId. Either form
 * writes a WHERE with ? placeholders, binds ids in placeholder order, adds status guards and
 * merges the caller's filter. For a single channel or site it also appends a start-time bound from
 * an IDocumentsTimeRangeMgr that is created lazily and held in a static field.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.io.File;

import org.apache.log4j.Logger;

public class DocumentsGetHelper 
{ 
    /**
     * Used with String.matches, which must match the whole string. The leading and trailing .*
     * with the s flag let WCMDOCUMENT appear anywhere, even across line breaks, and the i flag
     * ignores case, so "wcmDocument.Title" matches.
     */
    private static final String REG_CONTAINS_WCMDOCUMENT = "(?ism).*WCMDOCUMENT.*"; //正则表达式（匹配过程中不区分大小写）
    private static Logger logger = Logger.getLogger(DocumentsGetHelper.class);
    /**
     * Shared by all builders and created from DreamFactory on first use in makeChannelFilter or
     * makeFilter(WebSite). Every start-time lookup goes through it.
     */
    private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;
    
    /**
     * 获取频道中能查询出的文档
     * @param chnl 频道对象
     * @return 频道中的文档集合
     */
    public static Documents getDocuments(Channel chnl, WCMFilter oQueryFilter)
        throws WCMException 
    {
        // Ordering is on here, so the channel's order is used, else the site's, else the built-in
        // default.
        return getDocuments(chnl, oQueryFilter, true);
    }
    
    /**
     * Builds the single-channel filter in valid-records mode with employer id 0, sets
     * ForceFirstLoadIds on it and opens the matching documents. The single-channel
     * makeChannelFilter always returns a constructed filter.
     */
    public static Documents getDocuments(Channel chnl, WCMFilter oQueryFilter, boolean bNeedOrderBy)
    	throws WCMException
    {
        WCMFilter oChnlFilter = makeChannelFilter(chnl, oQueryFilter, bNeedOrderBy, false);
        // Only this path sets the flag; a filter taken straight from makeChannelFilter does not
        // carry it.
        oChnlFilter.setForceFirstLoadIds(true);

        return Documents.openWCMObjs(null, oChnlFilter);  
    }
    
    /**
     * Shortcut with no ordering, valid records only and employer id 0.
     */
    public static WCMFilter makeChannelFilter(Channel chnl, WCMFilter oQueryFilter) throws WCMException
    {
        return makeChannelFilter(chnl, oQueryFilter, false, false);    	
    }
    
    /**
     * Passes employer id 0, which only matters on the WCMDocument join path, where it selects the
     * channel whose view table may be added.
     */
    public static WCMFilter makeChannelFilter(Channel chnl, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid) throws WCMException
    {
    	return makeChannelFilter(chnl, oQueryFilter, bNeedOrderBy, bQueryInValid,0);
    }
    
    /**
     * Steps run in this order: choose the join path if WCMDocument is referenced, then combine
     * CHNLID=? with the channel's stored query, then rewrite SRCCHNLID=0. Status and CHNLID guards
     * are added next, unless the caller or the channel already names those columns. Then the order
     * is chosen, the channel id bound and the caller filter merged. The start-time bound goes
     * last, so its placeholder follows all the others.
     */
    public static WCMFilter makeChannelFilter(Channel chnl, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid, int nEmployerId) throws WCMException
    {
    	// Created before the path choice because makeChannelFilterInDocument reads the manager
    	// without initializing it.
    	if(m_oTimeRangeMgr == null)
    	{
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr)DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}

    	//判断动态信息查询是否需要关联表
    	if(isQueryInDocument(oQueryFilter, chnl))
    	{
    		return makeChannelFilterInDocument(chnl, oQueryFilter, bNeedOrderBy,bQueryInValid,nEmployerId);
    	}

    	StringBuffer osChnlQuery = new StringBuffer();
    	String sQueryStr = chnl.getQuery();
    	// Only-search channels are not restricted by channel id; their stored query alone decides
    	// which rows belong.
    	boolean bExistsChnlId = ! chnl.isOnlySearch();
        int nParaOffset = 0;
    	if(bExistsChnlId)
    	{
    		osChnlQuery.append("CHNLID=?");
    		nParaOffset = 1;
    	}
    	
    	if(sQueryStr != null && sQueryStr.trim().length() > 0)
    	{
    		// Example: with the channel id bound and query "DocStatus=10", the text is "CHNLID=?
    		// and (DocStatus=10)"; for an only-search channel it is "(DocStatus=10)". The
    		// parentheses keep an OR inside the stored query from escaping the CHNLID test.
    		osChnlQuery.append( bExistsChnlId?" and (" : "(");
    		osChnlQuery.append( sQueryStr ).append(')');
    	}
    	
    	String sChnlQuery = osChnlQuery.toString();
    	// The buffer is reused below to collect the guard conditions.
    	osChnlQuery.setLength(0);
    	String sUpperChnlQuery = sChnlQuery.toUpperCase(); //SQL不区分大小写，为了便于统一处理，将SQL转为大写
    	
    	// The replacement works on the uppercased copy, so once it fires the whole sChnlQuery
    	// becomes uppercase. The match is literal, so "SRCCHNLID = 0" written with spaces is left
    	// alone.
    	if(sUpperChnlQuery.indexOf("SRCCHNLID=0") >= 0)
    	{
    		sUpperChnlQuery = CMyString.replaceStr(sUpperChnlQuery, "SRCCHNLID=0", "MODAL=1");
    		sChnlQuery = sUpperChnlQuery;
    	}
    	if(sUpperChnlQuery.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0)
    	{
    		sUpperChnlQuery = CMyString.replaceStr(sUpperChnlQuery, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1");
    		sChnlQuery = sUpperChnlQuery;
    	}
    	
    	String sQueryFilter = null;
    	// A blank caller WHERE counts as none, so it cannot suppress the default guards; the other
    	// builders treat it the same way.
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
    	String[] arrKeyWord = new String[]{"DOCSTATUS"};
    	// Plain substring test: if DOCSTATUS appears anywhere in the caller WHERE or the channel
    	// query, the default DOCSTATUS>0 (or DOCSTATUS<0 in invalid mode) is left out so it cannot
    	// clash with the explicit test. Modal and DocChannel are always tested.
    	if( ( sQueryFilter != null && sQueryFilter.indexOf(arrKeyWord[0]) >= 0) ||
    		( sUpperChnlQuery.indexOf(arrKeyWord[0]) >= 0))
    	{
    		osChnlQuery.append(bQueryInValid?" (Modal<0 or DocChannel<0)":" Modal>0 and DocChannel>0");
    	}
    	else
    	{
        	osChnlQuery.append(bQueryInValid?" (DOCSTATUS<0 or Modal<0 or DocChannel<0)":" DOCSTATUS>0 and Modal>0 and DocChannel>0");
    	}
    	arrKeyWord = new String[]{"CHNLID"};
    	// CHNLID=? is written first whenever the channel id is bound, so this branch only fires
    	// for only-search channels whose query and caller WHERE never contain CHNLID. SRCCHNLID
    	// also contains CHNLID and therefore also counts. In invalid mode nothing is added.
    	if((sQueryFilter == null || sQueryFilter.indexOf(arrKeyWord[0]) < 0 ) &&
    		(sUpperChnlQuery.indexOf(arrKeyWord[0]) < 0  ))
    	{
    		osChnlQuery.append(bQueryInValid?"":" and CHNLID>0");
    	}

		//拼凑SQL语句，并且new WCMFilter对象
		sChnlQuery += " AND (" + osChnlQuery.toString() + ")";

		//构建排序条件
    	String sOrderBy = "";
    	// Without ordering the filter gets an empty order string. With it, the channel's order
    	// wins, then the site's, then DOCORDERPRI desc, DocOrder desc; blank strings count as
    	// unset.
    	if(bNeedOrderBy)
    	{
	    	sOrderBy = chnl.getOrderBy();
	    	if(sOrderBy == null || sOrderBy.trim().length() == 0)
	    	{
	    		sOrderBy = chnl.getSite().getOrderBy();
	    		if(sOrderBy == null || sOrderBy.trim().length() == 0)
	    		{
					sOrderBy = "DOCORDERPRI desc, DocOrder desc";
	    		}
	    	}
    	}
    	// Example, valid mode, channel 5 with query "DocStatus=10": the WHERE becomes "CHNLID=?
    	// and (DocStatus=10) AND ( Modal>0 and DocChannel>0)", with 5 bound to its single
    	// placeholder below.
    	WCMFilter oFilter = new WCMFilter( "WCMCHNLDOC", sChnlQuery, sOrderBy );

    	if(bExistsChnlId) //绑定频道ID参数
    	{
	        // Bound before the merge, matching CHNLID=?, which is the first placeholder in the
	        // WHERE.
	        oFilter.addSearchValues(chnl.getId());
    	}
        //合并过滤器（就是把用户定制的查询（描述在oQueryFilter中）合并到频道的拼出的SQL语句中的过程）
        oFilter.mergeWith(oQueryFilter);
    	

    	//添加起始时间条件（过滤起始时间之前的记录）
        CMyDateTime dtStart = m_oTimeRangeMgr.getStartDateTime(chnl.getId());
        // A null start time means no lower bound. Otherwise CrTime >= ? is appended to the merged
        // WHERE, joined with " and " only if the WHERE is non-empty. The date is inserted at the
        // index equal to the current value count, after every value already bound, so it lines up
        // with this trailing placeholder; with three values bound it goes to index 3.
        if(dtStart != null)
        {
        	String sWhere = oFilter.getWhere();
        	if(sWhere.length() > 0) sWhere += " and ";
        	oFilter.setWhere(sWhere + "CrTime >= ?");
        	nParaOffset = 0;
        	if(oFilter.getSearchValues() != null)
        	{
        		nParaOffset =  oFilter.getSearchValues().size();
        	}
        	oFilter.addSearchValues(nParaOffset, dtStart);
        }

		return oFilter;
    }
    
    /**
     * Join-path twin of the single-channel builder. The WHERE opens with the DocId join, every
     * generated column is qualified with WCMChnlDoc and the start-time bound uses
     * WCMDocument.CrTime. The FROM list may also gain the metadata view table of the channel named
     * by nEmployerId.
     */
    private static WCMFilter makeChannelFilterInDocument(Channel chnl, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid, int nEmployerId) throws WCMException
    {
    	StringBuffer osChnlQuery = new StringBuffer();
    	osChnlQuery.append("WCMDocument.DocId=WCMChnlDoc.DocId");//扩表需要新添加这个条件
    	String sQueryStr = chnl.getQuery();
    	boolean bExistsChnlId = ! chnl.isOnlySearch();

    	if(bExistsChnlId)
    	{
    		osChnlQuery.append(" and WCMChnlDoc.CHNLID=?");
    	}
    	
    	if(sQueryStr != null && sQueryStr.trim().length() > 0)
    	{
    		// The stored query always follows an AND here, because the join condition is always
    		// first.
    		osChnlQuery.append(" AND (").append( sQueryStr ).append(')');
    	}
    	
    	String sChnlQuery = osChnlQuery.toString();
    	osChnlQuery.setLength(0);
    	String sUpperChnlQuery = sChnlQuery.toUpperCase(); //SQL不区分大小写，为了便于统一处理，将SQL转为大写
    	
    	// Only SRCCHNLID=0 is rewritten on this path; the DocId join text added above stays in
    	// place.
    	if(sUpperChnlQuery.indexOf("SRCCHNLID=0") >= 0)
    	{
    		sUpperChnlQuery = CMyString.replaceStr(sUpperChnlQuery, "SRCCHNLID=0", "MODAL=1");
    		sChnlQuery = sUpperChnlQuery;
    	}
    	
    	String sQueryFilter = null;
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
    	String[] arrKeyWord = new String[]{"DOCSTATUS"};
    	if( ( sQueryFilter != null && sQueryFilter.indexOf(arrKeyWord[0]) >= 0) ||
    		( sUpperChnlQuery.indexOf(arrKeyWord[0]) >= 0))
    	{
    		osChnlQuery.append(bQueryInValid?"( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":"WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
    	}
    	else
    	{
        	osChnlQuery.append(bQueryInValid?" ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
    	}
    	arrKeyWord = new String[]{"CHNLID"};
    	// The bound test is written as WCMChnlDoc.CHNLID, which still contains CHNLID. As in the
    	// single-table path, the CHNLID>0 guard is added only when no channel id is bound and
    	// nothing else mentions CHNLID.
    	if((sQueryFilter == null || sQueryFilter.indexOf(arrKeyWord[0]) < 0 ) &&
    		(sUpperChnlQuery.indexOf(arrKeyWord[0]) < 0  ))
    	{
    		osChnlQuery.append(bQueryInValid?"":" and WCMChnlDoc.CHNLID>0");
    	}

    	sChnlQuery += " AND (" + osChnlQuery.toString() + ")";

    	//构建排序条件
    	String sOrderBy = "";
    	if(bNeedOrderBy)
    	{
	    	sOrderBy = chnl.getOrderBy();
	    	if(sOrderBy == null || sOrderBy.trim().length() == 0)
	    	{
	    		WebSite ws = chnl.getSite();
	    		// The site's order is fetched inside the condition, and the empty statement keeps
	    		// it when it is non-blank. A missing site or a blank order falls through to the
	    		// qualified default.
	    		if(ws != null && (sOrderBy = ws.getOrderBy()) != null && sOrderBy.trim().length() != 0)
	    		{
	    			;
	    		}
	    		else
	    		{
					sOrderBy = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
	    		}
	    	}
    	}
    
    	// Index for binding the channel id. The post-increment leaves it at 1, but the start-time
    	// step recomputes it from the value count.
    	int nParaOffset = 0;
    	
    	//获取视图对象（如果栏目id不对或者没有认领视图则为null）
    	IMetaViewEmployerMgr oViewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
    	// nEmployerId chooses the channel whose metadata view is looked up, and it may differ from
    	// chnl. The view is only fetched when that channel is found.
    	Channel channel = Channel.findById(nEmployerId);
    	MetaView mv = null;
    	if(channel != null)
    		mv = oViewEmployerMgr.getViewOfEmployer(channel);
    	WCMFilter oFilter = null;
    	// With a view, the FROM list is WCMChnlDoc, WCMDocument and the view's true table name;
    	// otherwise it is the two base tables.
    	if(mv != null )
    	{
    		//有效获取到视图
    		oFilter = new WCMFilter( "WCMChnlDoc,WCMDocument," +  mv.getTrueTableName() , sChnlQuery, sOrderBy );
    	}
    	else
    	{
    		//获取视图为空
    		oFilter = new WCMFilter( "WCMCHNLDOC,WCMDocument", sChnlQuery, sOrderBy );
    	}
    	
    	if(bExistsChnlId) //绑定频道ID参数
    	{
	        oFilter.addSearchValues(nParaOffset++, chnl.getId() );
    	}
        //合并过滤器（就是把用户定制的查询（描述在oQueryFilter中）合并到频道的拼出的SQL语句中的过程）
        oFilter.mergeWith(oQueryFilter);
    	

    	//添加起始时间条件（过滤起始时间之前的记录）
        CMyDateTime dtStart = m_oTimeRangeMgr.getStartDateTime(chnl.getId());
        // Same start-time rule as the single-table path, applied to WCMDocument.CrTime.
        if(dtStart != null)
        {
        	String sWhere = oFilter.getWhere();
        	if(sWhere.length() > 0) sWhere += " and ";
        	oFilter.setWhere(sWhere + "WCMDocument.CrTime >= ?");
        	nParaOffset = 0;
        	if(oFilter.getSearchValues() != null)
        	{
        		nParaOffset =  oFilter.getSearchValues().size();
        	}
        	oFilter.addSearchValues(nParaOffset, dtStart);
        }

		return oFilter;
    }
    
    /**
     * 构建用户从站点（或用户）的角度查询所有频道所拥有文档用的过滤器
     * @param site
     * @param oQueryFilter：用户的自定义查询过滤器 
     * @param bNeedOrderBy
     * @param bQueryInValid
     * @return
     */
    public static WCMFilter makeFilter(WebSite site, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid) 
    {
    	//判断动态信息查询是否需要关联表
    	if(isQueryInDocument(oQueryFilter, null))
    	{
    		// Only the caller filter is inspected, since there is no channel here.
    		return makeFilterInDocument(site, oQueryFilter, bNeedOrderBy, bQueryInValid);
    	}

    	// Rows are limited to channels of one site by an EXISTS subquery on WCMChannel, with the
    	// site id as its only placeholder. In invalid mode a row also matches when its CHNLID is
    	// the negated channel id, so rows with negative channel ids stay tied to the site.
    	WCMFilter oFilter = new WCMFilter( "WCMCHNLDOC", null, null );

    	// Example, valid mode, no caller WHERE: "exists(Select WCMChannel.ChannelId from
    	// WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId=?) and DOCSTATUS>0
    	// and Modal>0 and DocChannel>0".
    	String sChnlQuery = "exists(Select WCMChannel.ChannelId from WCMChannel where "
    	+ (bQueryInValid?"(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
    					:"WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
    	+ " and SiteId=?)";
    	
    	String sQueryFilter = null;
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
    	StringBuffer osChnlQuery = new StringBuffer(sChnlQuery.length() + 40);
    	osChnlQuery.append(sChnlQuery);
		// Only the caller WHERE is checked for DOCSTATUS, and in invalid mode ChnlId<0 is one more
		// alternative inside the OR group.
		if( sQueryFilter != null && sQueryFilter.indexOf("DOCSTATUS") >= 0)
	    {
        	osChnlQuery.append(bQueryInValid?" and (Modal<0 or DocChannel<0 or ChnlId<0)":" and Modal>0 and DocChannel>0");
	    }
		else
		{
        	osChnlQuery.append(bQueryInValid?" and (DocStatus<0 or Modal<0 or DocChannel<0 or ChnlId<0)":" and DOCSTATUS>0 and Modal>0 and DocChannel>0");
		}
		oFilter.setWhere(osChnlQuery.toString());
        // The site id is the first value bound, and before the merge the only one.
        oFilter.addSearchValues(site.getId()); //绑定站点ID参数
    	
        String sOrderBy = "";
    	// Ordering is fixed to CrTime Desc here; the channel and site order settings are not
    	// consulted.
    	if(bNeedOrderBy) 
    	{ 
    		sOrderBy = "CrTime Desc"; 
    	}
    	oFilter.setOrder(sOrderBy);

    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);

    	//添加起始时间条件（过滤起始时间之前的记录）
    	if(m_oTimeRangeMgr == null)
    	{
    		// Initialized here as well, since this path does not pass through makeChannelFilter.
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr)DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}
        // The start time is looked up by site id together with WebSite.OBJ_TYPE. The date is
        // appended after all bound values, matching the trailing placeholder.
        CMyDateTime dtStart = m_oTimeRangeMgr.getStartDateTime(site.getId(), WebSite.OBJ_TYPE);
        if(dtStart != null)
        {
        	String sWhere = oFilter.getWhere();
        	if(sWhere.length() > 0) sWhere += " and ";
        	oFilter.setWhere(sWhere + "CrTime >= ?");
        	oFilter.addSearchValues(dtStart);
        }
		return oFilter;
	}
    
    /**
     * Join-path twin of makeFilter(WebSite). FROM lists WCMCHNLDOC and WCMDOCUMENT, the DocId join
     * follows the EXISTS clause, and the status columns, order and start-time bound are all
     * qualified with WCMChnlDoc.
     */
    private static WCMFilter makeFilterInDocument(WebSite site, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid) 
    {
    	WCMFilter oFilter = new WCMFilter( "WCMCHNLDOC,WCMDOCUMENT", null, null );

    	String sChnlQuery = "exists(Select WCMChannel.ChannelId from WCMChannel where "
    		+ (bQueryInValid?"(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
        						:"WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
        		+ " and SiteId=?)" + " and WCMChnlDoc.DocId=WCMDocument.DocId";
    	
    	String sQueryFilter = null;
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
    	StringBuffer osChnlQuery = new StringBuffer(sChnlQuery.length() + 40);
    	osChnlQuery.append(sChnlQuery);
		if( sQueryFilter != null && sQueryFilter.indexOf("DOCSTATUS") >= 0)
	    {
        	osChnlQuery.append(bQueryInValid?" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)":" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
	    }
		else
		{
        	osChnlQuery.append(bQueryInValid?" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)":" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
        oFilter.setWhere(osChnlQuery.toString());
        oFilter.addSearchValues(site.getId()); //绑定站点ID参数
    	
        String sOrderBy = "";
    	if(bNeedOrderBy) 
    	{ 
    		sOrderBy = "WCMChnlDoc.CrTime Desc"; 
    	}
    	oFilter.setOrder(sOrderBy);

    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);

    	//添加起始时间条件（过滤起始时间之前的记录）
    	if(m_oTimeRangeMgr == null)
    	{
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr)DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}
        CMyDateTime dtStart = m_oTimeRangeMgr.getStartDateTime(site.getId(), WebSite.OBJ_TYPE);
        if(dtStart != null)
        {
        	String sWhere = oFilter.getWhere();
        	if(sWhere.length() > 0) sWhere += " and ";
        	oFilter.setWhere(sWhere + "WCMChnlDoc.CrTime >= ?");
        	oFilter.addSearchValues(dtStart);
        }
		return oFilter;    	
    }
    
    /**
     * 构建用户从站点（或用户）的角度查询所有频道所拥有文档用的过滤器
     * @param sites
     * @param oQueryFilter
     * @param bNeedOrderBy
     * @param bQueryInValid
     * @return
     */
    public static WCMFilter makeFilter(WebSites sites, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid) 
    {
    	// A null or empty site list gives null, not a filter. A single site delegates and so keeps
    	// the start-time bound, which the multi-site forms below do not add.
    	if(sites == null || sites.isEmpty()) return null;
    	//只查询一个站点，直接调用上面的过滤器合成方法
    	if(sites.size() == 1)
    	{
    		return makeFilter((WebSite) sites.getAt(0), oQueryFilter, bNeedOrderBy, bQueryInValid);
    	}
    	
    	if(isQueryInDocument(oQueryFilter, null))
    	{
    		return makeFilterInDocument(sites, oQueryFilter, bNeedOrderBy, bQueryInValid);
    	}
    	WCMFilter oFilter = new WCMFilter( "WCMCHNLDOC", null, null );

    	// The capacity is only a size hint; the buffer grows as needed.
    	StringBuffer oWhereBuf = new StringBuffer(300 + sites.size() * 2);
    	oWhereBuf.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
    		+ (bQueryInValid?"(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)":"WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
    		+ " and SiteId in(?");
        // Placeholders and values are added in step: the first site opens the IN list and each
        // further site adds ",?". Example with sites 3, 7 and 9: "SiteId in(?,?,?))" bound to 3,
        // 7, 9 in that order.
        oFilter.addSearchValues(sites.getIdAt(0));
        for(int nSize = sites.size(), i = 1; i < nSize; i++)
        {
        	oWhereBuf.append(",?");
            oFilter.addSearchValues(sites.getIdAt(i));
        }
        oWhereBuf.append("))");
    	// When querying invalid records, DocChannel<0, Modal<0, ChnlId<0 and (below) DOCSTATUS<0
    	// are alternatives.
    	oWhereBuf.append(bQueryInValid?" and (DocChannel<0 or Modal<0 or ChnlId<0":" and DocChannel>0 and Modal>0");
    	
    	String sQueryFilter = null;
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
    	// In invalid mode the parenthesis opened above is still open, so DOCSTATUS<0 joins the OR
    	// group before it is closed. Example, invalid mode, no caller WHERE: " and (DocChannel<0
    	// or Modal<0 or ChnlId<0 or DOCSTATUS<0)". When the caller WHERE has DOCSTATUS it is " and
    	// (DocChannel<0 or Modal<0 or ChnlId<0)".
    	if( sQueryFilter == null || sQueryFilter.indexOf("DOCSTATUS") < 0)
    	{
        	oWhereBuf.append(bQueryInValid?" or DOCSTATUS<0":" and DOCSTATUS>0");
    	}
    	if(bQueryInValid)
    	{
    		oWhereBuf.append(")");
    	}
        oFilter.setWhere(oWhereBuf.toString());
        
        String sOrderBy = "";
    	if(bNeedOrderBy) 
    	{ 
    		sOrderBy = "CrTime Desc"; 
    	}
    	oFilter.setOrder(sOrderBy);

    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);
		return oFilter;
    }
    
    /**
     * Reached only with two or more sites, so getIdAt(0) always exists. In invalid mode the status
     * tests form one parenthesized OR group, and ChnlId is not among them.
     */
    private static WCMFilter makeFilterInDocument(WebSites sites, WCMFilter oQueryFilter, boolean bNeedOrderBy, boolean bQueryInValid) 
    {
    	WCMFilter oFilter = new WCMFilter( "WCMCHNLDOC,WCMDOCUMENT", null, null );

    	StringBuffer oWhereBuf = new StringBuffer(300 + sites.size() * 2);
    	oWhereBuf.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
    		+ (bQueryInValid?"(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)":"WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
    		+ " and SiteId in(?");
        oFilter.addSearchValues(sites.getIdAt(0));
        for(int nSize = sites.size(), i = 1; i < nSize; i++)
        {
        	oWhereBuf.append(",?");
            oFilter.addSearchValues(sites.getIdAt(i));
        }
        oWhereBuf.append(")) and WCMChnlDoc.DocId=WCMDocument.DocId");
    	
    	String sQueryFilter = null;
    	if(oQueryFilter != null && oQueryFilter.getWhere() != null)
    	{
    		sQueryFilter = oQueryFilter.getWhere().trim().toUpperCase();
    		if(sQueryFilter.length() == 0)
    		{
    			sQueryFilter = null;
    		}
    	}
		if( sQueryFilter != null && sQueryFilter.indexOf("DOCSTATUS") >= 0)
	    {
        	oWhereBuf.append(bQueryInValid?" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
	    }
		else
		{
        	oWhereBuf.append(bQueryInValid?" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
        oFilter.setWhere(oWhereBuf.toString());
        
        String sOrderBy = "";
    	if(bNeedOrderBy) 
    	{ 
    		sOrderBy = "WCMChnlDoc.CrTime Desc"; 
    	}
    	oFilter.setOrder(sOrderBy);

    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);
		return oFilter;    	
    }
    /**
     * 构建用户查询多个频道所拥有文档用的过滤器
     * @param chnls
     * @param oQueryFilter
     * @param bQueryInValid
     * @return
     */
    public static WCMFilter makeChannelFilter(Channels chnls, WCMFilter oQueryFilter, boolean bQueryInValid) throws WCMException
    {
    	// Returns null for an empty list. A single channel delegates with ordering on, so it gets
    	// the channel or site order and the start-time bound; the multi-channel filter, with empty
    	// table and order, gets neither.
    	if(chnls.isEmpty()) return null;
    	
    	//只查询一个频道，直接调用上面的过滤器合成方法
    	if(chnls.size() == 1)
    	{
    		return makeChannelFilter((Channel) chnls.getAt(0), oQueryFilter, true, bQueryInValid);
    	}

    	//判断动态信息查询是否需要关联表
    	if(isQueryInDocument(oQueryFilter, null))
    	{
    		return makeChannelFilterInDocument(chnls, oQueryFilter, bQueryInValid);
    	}
    	
    	// The DocStatus test is always included here, whatever the caller filter contains.
    	String sWhere = bQueryInValid?"(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
    						 :"WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0";
    	// Table, WHERE and order start empty; only the WHERE is filled below.
    	WCMFilter oFilter = new WCMFilter("","","");
    	StringBuffer oChnlQuery = new StringBuffer(chnls.size() * 2 + sWhere.length() + 16);
    	if(!chnls.isEmpty()) oChnlQuery.append("ChnlId in(");
    	// Example, channels 4 and 8, valid mode: "ChnlId in(?,?) and WCMChnlDoc.DocChannel>0 and
    	// WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0", with 4 and 8 bound in order.
    	for(int nSize = chnls.size(), i = 0; i < nSize; i++)
        {
        	if(i > 0 ) oChnlQuery.append(",");
        	oChnlQuery.append("?");
            oFilter.addSearchValues(chnls.getIdAt(i));
        }
    	if(!chnls.isEmpty()) oChnlQuery.append(") and ");
    	oChnlQuery.append(sWhere);
        oFilter.setWhere(oChnlQuery.toString());
        
    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);
		return oFilter;
    }
    
    /**
     * Join-path twin for several channels: WCMChnlDoc and WCMDocument are both in FROM, and the
     * DocId join is appended after the status guards.
     */
    private static WCMFilter makeChannelFilterInDocument(Channels chnls, WCMFilter oQueryFilter, boolean bQueryInValid)
    {
    	String sJoin = " and WCMDocument.DocId=WCMChnlDoc.DocId";
    	String sWhere = bQueryInValid?" (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0";
    	sWhere = sWhere + sJoin;
    	WCMFilter oFilter = new WCMFilter("WCMChnlDoc,WCMDocument","","");
    	StringBuffer oChnlQuery = new StringBuffer(chnls.size() * 2 + sWhere.length() + 16);
    	if(!chnls.isEmpty()) oChnlQuery.append("WCMChnlDoc.ChnlId in(");
    	// Example, channels 4 and 8, valid mode: "WCMChnlDoc.ChnlId in(?,?) and
    	// WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0 and
    	// WCMDocument.DocId=WCMChnlDoc.DocId".
    	for(int nSize = chnls.size(), i = 0; i < nSize; i++)
        {
        	if(i > 0 ) oChnlQuery.append(",");
        	oChnlQuery.append("?");
            oFilter.addSearchValues(chnls.getIdAt(i));
        }
    	if(!chnls.isEmpty()) oChnlQuery.append(") and ");
    	oChnlQuery.append(sWhere);
        oFilter.setWhere(oChnlQuery.toString());
        
    	//合并初始过滤器
    	oFilter.mergeWith(oQueryFilter);
		return oFilter;    	
    }
    /**
     * 判断是否需要进行扩表查询
     * @param queryFilter
     * @param channel
     * @return
     */
	private static boolean isQueryInDocument(WCMFilter queryFilter,Channel channel)
	{
		//通过站点或用户角度查询动态信息时，可以通过提供Where,Order或Select查询条件判断是否需要扩表
		if(queryFilter != null)
		{
			//判断Where中是否出现WCMDocument
			if(queryFilter.getWhere() != null && queryFilter.getWhere().matches(REG_CONTAINS_WCMDOCUMENT))
			{
				return true;
			}
			//判断Order中是否出现WCMDocument
			if(queryFilter.getOrder() != null && queryFilter.getOrder().matches(REG_CONTAINS_WCMDOCUMENT))
			{
				return true;
			}
			//判断Select中是否出现WCMDocument
			if(queryFilter.getSelect() != null && queryFilter.getSelect().matches(REG_CONTAINS_WCMDOCUMENT))
			{
				return true;
			}
		}
		
		// Without a channel only the caller filter counts; the site and multi-channel builders
		// pass null here.
		if(channel == null) return false;
		
		//通过栏目角度查询动态信息时，可以通过设置栏目的SQL查询串“Where”部分和自定义排序部分判断是否需要扩表
		String sQueryStr = channel.getQuery();
		// The channel's stored query and order are checked last, so a channel whose settings
		// mention WCMDocument takes the join path even with no caller filter.
		if(sQueryStr != null && sQueryStr.matches(REG_CONTAINS_WCMDOCUMENT))
		{
			return true;
		}
		String sOrderBy = channel.getOrderBy();
		if(sOrderBy != null && sOrderBy.matches(REG_CONTAINS_WCMDOCUMENT))
		{
			return true;
		}
		// Example: caller WHERE "DocStatus=10" and channel order "DocOrder desc" give false, so
		// the single-table builder is used.
		return false;
	}
	
	/**
	 * 输出目录中的脚本文件，并测试获取各频道的文档
	 */
    public static void main(String[] t)
    {
    	String[] sPaths = new String[]{
    		"D:\\DemoPortal\\webapps\\wcm\\wcm_use\\",
    		"D:\\DemoPortal\\webapps\\wcm\\test\\",
    		"D:\\DemoPortal\\webapps\\wcm\\temp\\"
    		
    	};
    	
    	for(int i = 0; i < sPaths.length; i++)
    	{
    		System.out.println(I18NMessage.get(DocumentsGetHelper.class,"DocumentsGetHelper.label1","目录:") + sPaths[i] + "<BR>");
    		File oDir = new File(sPaths[i]);
    		File[] arrFiles = oDir.listFiles();
    		for(int j = 0; j < arrFiles.length; j++)
    		{
    			// indexOf("jsp") > 0 ignores a match at the first character, so a name starting
    			// with jsp is not printed. Directories are printed separately, so a directory name
    			// containing jsp later on is printed twice.
    			if(arrFiles[j].getName().indexOf("jsp") > 0)
    				System.out.println(I18NMessage.get(DocumentsGetHelper.class,"DocumentsGetHelper.label2","文件:") + arrFiles[j].getName());
    			if(arrFiles[j].isDirectory())
    				System.out.println(I18NMessage.get(DocumentsGetHelper.class,"DocumentsGetHelper.label1","目录:") + arrFiles[j].getName());
    		}
    	}
    	
    	try
    	{
	    	//测试获取频道中的信息列表
	    	DebugTimer oTimer = new DebugTimer();
	    	Documents documents = null;
	    	WCMFilter oFilter = new WCMFilter();
	    	// Caps each channel's load at one row; the same filter object is reused for every
	    	// channel.
	    	oFilter.setMaxRowNumber(1);
	    	// Channels are loaded with an empty table and WHERE, ordered by ChannelId.
	    	Channels chnls = Channels.openWCMObjs(null, new WCMFilter("",
					"", "ChannelId"));
	    	for (int i = 0, size = chnls.size(); i < size; i++) {
				Channel chnl = (Channel) chnls.getAt(i);	
				if (chnl == null)
					continue;
				
				oTimer.start();
				// Failures are logged per channel, so one failing channel does not stop the loop.
				try
				{
					documents = getDocuments(chnl, oFilter);
				}
				catch(Throwable e)
				{
					logger.error("[" + chnl + I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label4","]出现异常!"), e);
				}
				oTimer.stop();
				
				// Loads taking more than 2000 ms are logged with the row count and the generated
				// SQL.
				if(oTimer.getTime() > 2000)
				{
					logger.info("Long!!! get [" + chnl + "] documents use[" + oTimer.getTime() + "]ms [" + documents.size() + "] SQL:" + documents.getFilter().toSQL());
				}

				//清空文档集合
    			documents.clear();
    		}
    	}
    	catch(Exception e)
    	{
    		logger.error(I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label5","测试出现异常！"), e);
    	}
    }
}
