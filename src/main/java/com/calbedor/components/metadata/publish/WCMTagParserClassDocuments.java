/*
 * Turns a publishing tag into a list of documents or metadata-view records that belong to one
 * classification node, and optionally to its descendants. findObjects first resolves the current
 * classification node (makeCurrClassInfo) and the channel (makeChannelId), and both are kept in
 * instance state. It then takes one of three paths: a single view (ViewId, or OWNER resolved
 * through the channel's view employer), a comma-separated ViewIds list, or a plain WCMDOCUMENT
 * query. The view paths build EXISTS-based SQL whose positional parameters must be added in
 * exactly the order their placeholders appear. When the tag has no Where clause, they may skip the
 * query through a per-task count cache. analyzeQuotes, using the tag item stored by setTagItem,
 * reports which channels a template using this tag depends on.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.ClassInfoViewMgr;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WCMTagParserClassDocuments extends BaseTagParser4List
{
	private static Logger logger = Logger.getLogger(WCMTagParserClassDocuments.class);
	
	/**
	 * 当前分类法
	 */
    private ClassInfo m_oCurrClassInfo = null;
	/**
	 * 标识所属对象
	 */
    private TagItem m_oTagItem = null;
    
    /**
     * 当前分类法视图数据对象管理器
     */
    private ClassInfoViewMgr m_oCurrClassInfoViewMgr = new ClassInfoViewMgr();
    
    /**
     * 元数据视图Employer对象管理器
     */
    private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

    /**
     * Columns always selected for WCMDOCUMENT queries; makeSelectFields joins them first and skips
     * tag-requested fields that already appear here (exact string match).
     */
    private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);
    /**
     * Columns always selected from a metadata view's table; used for every table name other than
     * WCMDOCUMENT.
     */
    private static ArrayList FIELDS_DEFAULT_LIST_OF_METADATA = null;
    
    /**
     * Fills both default column lists once at class load; their order sets the leading order of
     * the SELECT list that makeSelectFields produces.
     */
    static
    {
    	
    	FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
    	FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCKIND");    
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCVERSION");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCRELTIME");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCPUBTIME");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");
        
        FIELDS_DEFAULT_LIST_OF_METADATA = new ArrayList(4);
        FIELDS_DEFAULT_LIST_OF_METADATA.add("MetaDataId");
        FIELDS_DEFAULT_LIST_OF_METADATA.add("ChannelId");
        FIELDS_DEFAULT_LIST_OF_METADATA.add("CRTIME");
    }
    
    /**
     * The employer manager comes from DreamFactory by id and is used only when the tag's ViewId is
     * OWNER, to find the view attached to the channel.
     */
    public WCMTagParserClassDocuments()
    {
        m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
                .createObjectById("IMetaViewEmployerMgr");
    }
    
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext oTagContext)
			throws WCMException 
	{
		// 获取当前分类法对象
		makeCurrClassInfo(oTagContext);
		
		// makeChannelId returns 0 when no channel applies, including whenever All or SiteId>0 is
		// set; later branches treat 0 as "query by site".
		int nChannelId = makeChannelId(oTagContext);
		int nViewId = 0; 
		// ViewId=OWNER (case-insensitive) means use the view employed by the resolved channel; if
		// that channel is not found, nViewId stays 0 and the code falls through to ViewIds or the
		// plain document query.
		if( "OWNER".equalsIgnoreCase(
				oTagContext.getAttribute("ViewId")))
		{
			// 在栏目构建的类型方法中，需要使用Owner
            Channel channel = Channel.findById(nChannelId);
            if( channel != null )
            {
            	nViewId = m_oMetaViewEmployerMgr.getViewOfEmployer(
                      channel).getId();
            }
		}
		else
		{
			nViewId = oTagContext.getAttribute("ViewId", 0);
		}


        // A positive single view id wins over ViewIds; only when neither is given does the method
        // query WCMDOCUMENT directly.
        if (nViewId > 0)
        {
            return queryViewDatas(oTagContext, nViewId, nChannelId);
        }
        String m_strViewIds = oTagContext.getAttribute("ViewIds");
        if( !CMyString.isEmpty(m_strViewIds))
        {
        	return queryViewDatas(oTagContext, m_strViewIds, nChannelId);
        }
        
        // The SELECT list is cached on the tag item under WCMDOCUMENT.SELECT, so it is computed
        // once per tag item rather than per call.
        String strSelFields = getSelectFields("WCMDOCUMENT",
                                              "TRS_DOCUMENT", oTagContext);
        WCMFilter oFilter = new WCMFilter("", "",
                                          "DocId Desc",
                                          strSelFields);
        
        StringBuffer strWhereBuf = new StringBuffer(128);
        // Preview widens the status filter to any status of 1 or more; otherwise the status is
        // bound as the parameter 10, which must be the first search value because DocStatus=? is
        // the first placeholder.
        if (oTagContext.isPreview())
        {
            strWhereBuf.append("DocStatus>=1");
        }
        else
        {
            strWhereBuf.append("DocStatus=?");
            oFilter.addSearchValues(10);
        }
        // The query is limited to the channel when CHNLSELF is set, or when neither All nor a
        // positive SiteId is given; this parameter is added after the status so it matches the
        // placeholder order.
        if (oTagContext.getAttribute("CHNLSELF", false) 
                || (!oTagContext.getAttribute("All", false) 
                    && oTagContext.getAttribute("SiteId", 0) <= 0))
        {
            strWhereBuf.append(" and DOCCHANNEL=?");
            oFilter.addSearchValues(nChannelId);
        }
        oFilter.setWhere(strWhereBuf.toString());
        strWhereBuf.setLength(0);

        
		// ClassInfoView不可以使用高级用法
		boolean bDefaultLeaf = "true".equalsIgnoreCase
				( ConfigServer.getServer().getSysConfigValue(
					"CLASS_DOCUMENTS_ONLY_LEAF", "true"));
        // With no current classification node the set stays empty and is passed to queryDocuments
        // as is.
        ClassInfos oClassInfos = new ClassInfos(null);
        if (m_oCurrClassInfo != null)
        {
            if(oTagContext.getAttribute("ContainsChildren", false))
            {
                makeAllChildren(m_oCurrClassInfo, oClassInfos,
                		bDefaultLeaf);
            }
            else
            {
            	oClassInfos.addElement(m_oCurrClassInfo);
            }
        }

        // A missing NUM becomes 300 and is written back to the tag item so later readers of NUM
        // see the same limit; StartPos is added so skipped rows are still fetched, e.g. NUM=20,
        // StartPos=10 gives 30 rows.
        int nNum = oTagContext.getAttribute("NUM", -1);
        if (nNum == -1)
        {
            nNum = 300;
            oTagContext.getTagItem().setAttribute("NUM", nNum);
        }
        int nStartPos = oTagContext.getAttribute("StartPos", 0);
        if (nStartPos > 0)
        {
            nNum += nStartPos;
        }
        // PageSize defaults to the adjusted row count, so an unpaged tag gets one page holding all
        // nNum rows.
        oFilter.setPageSize(oTagContext.getAttribute("PageSize", nNum));
        oFilter.setMaxRowNumber(nNum);
        DebugTimer nTimer = new DebugTimer();
        nTimer.start();
        Documents oDocuments = m_oCurrClassInfoViewMgr.queryDocuments(
        		null, oClassInfos, oFilter);
        nTimer.stop();

        // Slow-query details (filter, page element, template, tag) are logged only when the query
        // took at least 1000 ms and debug logging is on.
        if ((nTimer.getTime() >= 1000) && logger.isDebugEnabled())
        {
            logger.debug("========Query documents of classinfos use[" +
                    nTimer.getTime() + "]ms!=========");
            logger.debug(oDocuments.getFilter());
            logger.debug("========PageElement Info=========");
            logger.debug(oTagContext.getPageContext().getPageElement().getInfo());
            logger.debug("========Template Info=========");
            logger.debug(oTagContext.getPageContext().getTemplate());
            logger.debug("========TagItem Info=========");
            logger.debug(oTagContext.getTagItem());
        }

        return oDocuments;
	}
	
    /**
     * Walks the tree depth-first and adds nodes in post-order. A node counts as a leaf when
     * getChildren(true) yields no non-null child. Example: A has children B (leaf) and C, and C
     * has leaves D and E. With bLeafOnly the result is B, D, E; without it the result is B, D, E,
     * C, A.
     */
    private void makeAllChildren(ClassInfo pClassInfo,
            ClassInfos pClassInfos, boolean bLeafOnly)
            throws WCMException
    {
        ClassInfos children = pClassInfo.getChildren(true);
        
        int nSize = children.size();
        int nActChildren = 0;
        ClassInfo oChild = null;
        for(int i=0; i<nSize; i++)
        {
            oChild = (ClassInfo)children.getAt(i);
            if (oChild != null)
            {
                // 增加子分类法
                nActChildren++;
                makeAllChildren(oChild, pClassInfos, bLeafOnly);
            }
        }
        if (bLeafOnly)
        {
            if (nActChildren == 0)
            {
            	pClassInfos.addElement(pClassInfo);
            }
        }
        else
        {
        	pClassInfos.addElement(pClassInfo);
        }
    }
	
	/**
	 * Multi-view variant: every id in the comma list goes into the ViewId IN clause, but only the
	 * first id's view is looked up. That first view also supplies the table queried and the
	 * MetaViewDatas type.
	 */
	private CMSBaseObjs queryViewDatas(PublishTagContext oTagContext,
            String strViewIds, int nChannelId) throws WCMException
	{
		// If the list parses to no ids, nViewIds[0] throws before any view lookup.
		int[] nViewIds = CMyString.splitToInt(strViewIds,
                ",");
        MetaView oView = MetaView
                .findById(nViewIds[0]);
        if(oView == null)
        {
        	throw new WCMException(
                    I18NMessage.get(
                            WCMTagParserClassDocuments.class,
                            "WCMTagParserClassDocuments.label9",
                            "指定的视图不存在！[视图Id=")
                            + nViewIds[0] + "]");
        }
        String strTempTableName = oView.getTrueTableName();

        // 获取分类法集合，可包含子分类法
        ClassInfos oClassInfos = makeClassInfos(oTagContext);
        CMyDateTime nQueryDateStart = null;
        CMyDateTime nQueryDateEnd = null;
        String strTimeCond = "";
        // QUERYDAY takes precedence over TimeRange. QUERYDAY restricts CrTime to the whole
        // calendar day reached by shifting now back by the attribute value through dateAdd with
        // unit code 3, from 00:00:00 to 23:59:59. TimeRange only sets a lower bound, shifted back
        // the same way.
        int nQueryDays = oTagContext.getAttribute("QUERYDAY", -1);
        int nTimeRange = oTagContext.getAttribute("TimeRange", -1);
        // Any failure while building the dates is swallowed. If it happens before strTimeCond is
        // assigned, the condition stays empty, and the length checks below then bind no date
        // parameters, so placeholders and values stay matched.
        try
        {
            if (nQueryDays >= 0)
            {
                String strLastDay = CMyDateTime.now().dateAdd(3, -nQueryDays).toString("yyyy-MM-dd");
                nQueryDateEnd = new CMyDateTime();
                nQueryDateEnd.setDateTimeWithString(strLastDay + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                nQueryDateStart = new CMyDateTime();
                nQueryDateStart.setDateTimeWithString(strLastDay + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                strTimeCond = " and (WCMChnlDoc.CrTime>=? and WCMChnlDoc.CrTime<=?)";
            }
            else if (nTimeRange >= 0)
            {
                nQueryDateStart = CMyDateTime.now().dateAdd(3, -nTimeRange);
                strTimeCond = " and WCMChnlDoc.CrTime>=?";
            }
        }
        catch(Exception e){}

        // The ids are rebuilt from the parsed integers before being inlined into the IN list, so
        // only numbers reach the SQL text; this path binds no ViewId parameter.
        StringBuffer sbViewIds = new StringBuffer(64);
        for (int i = 0; i < nViewIds.length; i++)
        {
            if (i > 0)
            {
                sbViewIds.append(',');
            }
            sbViewIds.append(nViewIds[i]);
        }
        String strCond = "select 1 from XWCMClassInfoView " + "where "
                + "XWCMClassInfoView.ViewId in (" + sbViewIds.toString() + ")"
                + appendClassInfos(oClassInfos);

        // Placeholders in this subquery appear in the order status (non-preview only), time
        // bounds, then ChnlId or SiteId. The search values below are added in that same order.
        String strCond1 = "select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus"
                + (oTagContext.isPreview() ? ">0" : "=?") + strTimeCond
                + ((nChannelId > 0) ? " and WCMChnlDoc.ChnlId=?"
                    : " and exists(select 1 from WCMChannel where WCMChannel.SiteId=?"
                        + " and WCMChnlDoc.ChnlId=WCMChannel.ChannelId)");

        // A record qualifies only if its MetaDataId is a document in the channel or site with a
        // matching status, and is also linked to one of the views, and to one of the collected
        // classification nodes if any.
        String strCond2 = "exists(" + strCond1 + " and " + strTempTableName
                + ".MetaDataId=WCMChnlDoc.DocId)"
                + " and exists(" + strCond + " and " + strTempTableName
                + ".MetaDataId = XWCMClassInfoView.MetaDataId)";

        // The tag's Where text is appended verbatim inside parentheses and ANDed with the
        // generated conditions.
        String strUserDefWhere = oTagContext.getAttribute("Where");
        if (!CMyString.isEmpty(strUserDefWhere))
        {
            strCond2 += " and (" + strUserDefWhere + ")";
        }
        // Despite its name, this variable holds the ORDER BY clause; it defaults to MetaDataId
        // desc.
        String where = oTagContext.getAttribute("Order");
        if(CMyString.isEmpty(where))
        {
        	where = "MetaDataId desc";
        }
            
        WCMFilter pFilter = new WCMFilter(oView.getTrueTableName(),
                strCond2, where);
        
        //加上状态，如果不是预览模式，则查出已发布的数据
        if(!oTagContext.isPreview())
        {
        	pFilter.addSearchValues(10);
        }

        // 时间范围条件的参数
        if(strTimeCond.length() > 5)
        {
        	if( nQueryDateStart != null )
        	{
        		pFilter.addSearchValues(nQueryDateStart);
        	}
        	if( nQueryDateEnd != null )
        	{
        		pFilter.addSearchValues(nQueryDateEnd);
        	}
        }

        // 向pFilter添加查询参数       
        if(nChannelId > 0)
        {
        	pFilter.addSearchValues(nChannelId);
        }
        else
        {
        	 // 获取当前站点Id
            pFilter.addSearchValues(makeRootId(oTagContext));
        }
        
        logger.debug(pFilter);
        // 查询数据
        MetaViewDatas oViewDatas = new MetaViewDatas(oView);
        // 这里限制只查询元数据表中的待需要发布的字段信息
        String strSelFields = this.getSelectFields(
        			strTempTableName.toUpperCase(), "TRS_VIEWDATA",
                                 oTagContext);
        oViewDatas.setSelectFieldsOfMetaTable(strSelFields);

        int nNum = oTagContext.getAttribute("NUM", -1);
        if (nNum == -1)
        {
            nNum = 300;
            oTagContext.getTagItem().setAttribute("NUM", nNum);
        }
        int nStartPos = oTagContext.getAttribute("StartPos", 0);
        if (nStartPos > 0)
        {
            nNum += nStartPos;
        }
        // Page size and buffer size both equal the row count including StartPos, so a single page
        // holds everything the tag can show.
        oViewDatas.setPageSize(nNum);
        oViewDatas.setMaxBufferSize(nNum);
        // 去掉时间条件的第二个过滤器
        WCMFilter datePageFilter = null;
        int nPageSize = oTagContext.getAttribute("PageSize", 0);
        // The second filter is built only when there is a time condition, PageSize is positive,
        // and the record set already reports more entries than PageSize. It reuses the main where
        // clause with the time condition text removed.
        if(strTimeCond.length() > 5 && nPageSize > 0 && oViewDatas.size() > nPageSize)
        {
        	datePageFilter = new WCMFilter();
        	datePageFilter.setWhere(CMyString.replaceStr(pFilter.getWhere(), strTimeCond, ""));
            datePageFilter.setFrom(pFilter.getFrom());
            // Adding a value and then removing index 0 leaves the search-value list empty before
            // the copy loop fills it.
            datePageFilter.addSearchValues(0);
            datePageFilter.getSearchValues().remove(0);
            
            List lstSearchValues = pFilter.getSearchValues();
            int nSearchSize = lstSearchValues.size();
            // Copying every non-CMyDateTime value keeps the remaining parameters in their original
            // order. This matches the where clause with its time placeholders removed, since only
            // the time bounds are CMyDateTime values.
            for(int i = 0; i < nSearchSize; i++)
            {
            	Object obj = lstSearchValues.get(i);
            	if( !(obj instanceof CMyDateTime) )
            	{
            		datePageFilter.getSearchValues().add(obj);
            	}
            }
        }

        // 优化，在没有设置Where属性时，查询数据总量，如果为0时则不进行查询
        if ( CMyString.isEmpty(strUserDefWhere) )
        {
            int nDataCount = makeRecordCount(oTagContext, nChannelId);
            if(nDataCount >= 0)
            {
                // 设置数据总量
                oViewDatas.setRecCount(nDataCount);
                if(nDataCount == 0)
                {
                    // 优化:无数据则可以不进行查询操作
                    return oViewDatas;
                }
            }
        }
        	oViewDatas.open(pFilter, datePageFilter);
        return oViewDatas;
	}
	
    /**
     * Returns an empty string for a null or empty set, so the ClassInfoId restriction is dropped
     * and every classification linked to the view qualifies.
     */
    private String appendClassInfos(ClassInfos pClassInfos)
    {
        String strCond = "";
        if (pClassInfos != null && !pClassInfos.isEmpty())
        {
            strCond = " and " + IdFilterSqlUtil
                .makeAsString("XWCMClassInfoView.ClassInfoId",
                        pClassInfos.getIdListAsString());
        }
        return strCond;
    }
    
    /**
     * Uses the SiteId attribute when positive; otherwise it uses the id of the context's root
     * element.
     */
    private static int makeRootId(PublishTagContext pTagContext)
            throws WCMException
    {
        int nSiteId = pTagContext.getAttribute("SiteId", 0);
        if (nSiteId <= 0)
        {
            nSiteId = pTagContext.getRoot().getId();
        }
        return nSiteId;
    }
    
	/**
	 * 问题：栏目数据量
	 */
    private int makeRecordCount(PublishTagContext pTagContext, int nChannelId) throws WCMException
    {
        // Returns -1 (unknown, so always query) when MULT_CLASSINFO_IN_ONEFIELD is true, or when
        // there is no channel and IgnoreSite is set, because the cached per-channel or per-site
        // counts cannot be used then.
        if ("true".equalsIgnoreCase(ConfigServer.getServer()
                .getSysConfigValue("MULT_CLASSINFO_IN_ONEFIELD", "false")))
        {
            return -1;
        }
        if ((nChannelId == 0) && (pTagContext.getAttribute("IgnoreSite", false)))
        {
            return -1;
        }
        // The count cache is created through DreamFactory at most once per task context and then
        // stored there, so every tag in the same publishing task shares it.
        String strCacheKey = "IClassInfoCountCacheForPublish";
        IClassInfoCountCacheForPublish pCache = (IClassInfoCountCacheForPublish)
            pTagContext.getPageContext().getTaskContext().getCachObject(strCacheKey);
        if (pCache == null)
        {
            pCache = (IClassInfoCountCacheForPublish)
                DreamFactory.createObjectById(strCacheKey);
            // 放入TaskContext的缓存中
            pTagContext.getPageContext().getTaskContext().putInCache(
                strCacheKey, pCache);
        }
        
        // Counts are kept per single classification node, so they are unusable when there is no
        // current node or when a non-leaf node is expanded through ContainsChildren.
        if ((m_oCurrClassInfo == null) ||
            ((!m_oCurrClassInfo.isLeaf()
                && pTagContext.getAttribute("ContainsChildren", false))))
        {
            return -1;
        }
        
        int nDataCount = 0;
        // Channel 0 means site scope, so the count comes from the site resolved by makeRootId.
        if (nChannelId == 0)
        {
            nDataCount = pCache.getClassInfoDataCountOfSite(makeRootId(pTagContext),
                m_oCurrClassInfo.getId());
        }
        else
        {
            nDataCount = pCache.getClassInfoDataCountOfChannel(nChannelId,
                    m_oCurrClassInfo.getId());
        }
        return nDataCount;
    }
    
	/**
	 * 查询当前分类法树下的文档Metaview的数据信息
	 *@param oTagContext 发布上下文对象
	 *@param nViewId 指定的视图Id
	 *@param nChannelId 栏目Id
	 *@return 可以用于查询元数据视图信息中的查询集合对象
	 *@throws WCMException 
	 */
	private CMSBaseObjs queryViewDatas(PublishTagContext oTagContext,
            int nViewId, int nChannelId) throws WCMException
	{
		// 获取视图视图所对应的元数据视图对象
        MetaView oView = MetaView.findById(nViewId);
        if (oView == null)
        {
            throw new WCMException(
                    I18NMessage.get(
                            WCMTagParserClassDocuments.class,
                            "WCMTagParserClassDocuments.label1",
                            "指定的视图不存在！[视图Id=")
                            + nViewId + "]");
        }

        // 获取分类法集合，可包含子分类法
        ClassInfos oClassInfos = makeClassInfos(oTagContext);


        // 通过页面分类法过滤条件，若不为空，则需要过滤才可返回数据         
        ClassInfos oExtraClassInfos = makeExtraFilterClassInfos(oTagContext);

        // Returns the main filter in slot 0, and in slot 1 a copy without the time condition, or
        // null when there is no time condition; both go to MetaViewDatas.open.
        WCMFilter[] oTwoFilter = makeFilter(oTagContext, 
        		oView, nChannelId, oClassInfos, oExtraClassInfos);

        MetaViewDatas oViewDatas = new MetaViewDatas(oView);
        // 这里限制只查询元数据表中的待需要发布的字段信息
        String strSelFields = getSelectFields(
        		oView.getTrueTableName().toUpperCase(), "TRS_VIEWDATA", oTagContext);
        oViewDatas.setSelectFieldsOfMetaTable(strSelFields);

        int nNum = oTagContext.getAttribute("NUM", -1);
        if (nNum == -1)
        {
            nNum = 300;
            oTagContext.getTagItem().setAttribute("NUM", nNum);
        }
        int nStartPos = oTagContext.
            getAttribute("StartPos", 0);
        if (nStartPos > 0)
        {
            nNum += nStartPos;
        }
        oViewDatas.setPageSize(nNum);
        oViewDatas.setMaxBufferSize(nNum);


        // 优化，在没有设置Where属性时，查询数据总量，如果为0时则不进行查询
        if (( CMyString.isEmpty(oTagContext.getAttribute("Where")) &&
            oExtraClassInfos.isEmpty()) && CMyString.isEmpty(oTagContext.getAttribute("FilterByType")) )
        {
            int nDataCount = makeRecordCount(oTagContext, nChannelId);
            if(nDataCount >= 0)
            {
                // 设置数据总量
                oViewDatas.setRecCount(nDataCount);
                if(logger.isDebugEnabled())
                {
                	logger.debug(":::::::::nDataCount:"+nDataCount);
                }
                if(nDataCount == 0)
                {
                    // 优化:无数据则可以不进行查询操作
                    return oViewDatas;
                }
            }
        }
        
        // Any failure while opening is logged with both filters and the current classification,
        // then rethrown as WCMException with the cause attached.
        try
        {
        	DebugTimer nTimer = null;
        	boolean bDebugTimer = logger.isDebugEnabled();
        	if(bDebugTimer)
        	{
	            nTimer = new DebugTimer();
	            nTimer.start();
        	}
            
	    	if(logger.isDebugEnabled())
	    	{
	    		logger.debug("pFilter[0]:"+oTwoFilter[0]);
	    		logger.debug("pFilter[1]:"+oTwoFilter[1]);
	    	}
	        oViewDatas.open(oTwoFilter[0], oTwoFilter[1]);
	        
	        if(bDebugTimer && nTimer != null)
	        {
	            nTimer.stop();
	            logger.debug("Query Data of " + m_oCurrClassInfo + 
	                    "[ViewId=" + nViewId + "] use[" + 
	                    nTimer.getTime() + "]ms");
	        }
        }
        catch (Exception e)
        {
            logger.error(I18NMessage.get(
                    WCMTagParserClassDocuments.class,
                    "WCMTagParserClassDocuments.label2","获取数据失败！[size=") + oViewDatas.size() + 
                    "][CurrClassInfo:" + m_oCurrClassInfo + "]\n[First Filter: " + oTwoFilter[0] + 
                    "]\n[Second Filter: " + oTwoFilter[1] + "]", e);
            throw new WCMException(
                    I18NMessage.get(
                            WCMTagParserClassDocuments.class,
                            "WCMTagParserClassDocuments.label3","获取数据失败！[CurrClassInfo:") + m_oCurrClassInfo + 
                            "]\n[First Filter: " + oTwoFilter[0] + "]\n[Second Filter: " + oTwoFilter[1] + "]",e);
        }
        return oViewDatas;
	}
	
	/**
	 * 确定栏目Id，并设置到当前对象中
	 *@param oTagContext 发布上下文对象
	 *@throws WCMException 
	 */
	private int makeChannelId(PublishTagContext oTagContext)
            throws WCMException
	{
		// 确定当前发布对象
		IPublishElement oPElement = oTagContext.getPageElement();
		// 上层对象
		IPublishElement oLower = oTagContext.getUpperHost();
		// 如果当前发布对象事栏目类型，则直接获取当前栏目Id
		int nChannelId = 0;	
		// When the upper host is a classification folder wrapper, its host is used instead, so a
		// classification page nested in a channel still finds that channel.
		if(oLower instanceof PublishFolderClassImpl)
		{
			oLower =
				((PublishFolderClassImpl)oLower).getHost();
		}
	    // 获取当前文件夹信息
		if(oPElement.getType() == Channel.OBJ_TYPE)
	    {
			nChannelId = oPElement.getId();
	    }
		// 如果当前元素用于显示栏目内的其它信息时，判断其栏目属性
		else if(oPElement.getType() == ClassInfo.OBJ_TYPE
				&& oLower.getType() == Channel.OBJ_TYPE )
		{
			nChannelId = oLower.getId();
		}

        // 由标签属性中找出是否有指定的栏目Id，如果有，则覆盖之前的栏目Id
        int nAttrChannelId = oTagContext.getAttribute(
                "ChannelId", 0);
        // A nonzero ChannelId attribute overrides the id derived from the page.
        if (nAttrChannelId != 0)
        {
            nChannelId = nAttrChannelId;
        }

        // 属性All或SiteId存在时栏目属性不起作用
        if (oTagContext.getAttribute("All", false)
                || oTagContext.getAttribute("SiteId", 0) > 0)
        {
            nChannelId = 0;
        }
        
        // For a positive id the inherited m_oCurrFolder is set from the channel, so this method
        // must run before anything that reads the current folder.
        if(nChannelId > 0)
        {
        	 Channel oChannel = Channel.findById(nChannelId);
        	 m_oCurrFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(oChannel);
        }
        return nChannelId;
    }
	
	/**
	 * 创建分类法集合
	 *@param oTagContext 发布上下文对象
	 *@return ClassInfos类型对象，可以为空，但是不为Null
	 *@throws WCMException 
	 */
	private ClassInfos makeClassInfos(PublishTagContext oTagContext)
	throws WCMException
	{
		// ClassInfoView不可以使用高级用法
		ClassInfos oClassInfos = new ClassInfos(null);
		// With no current classification node the empty set is returned, meaning no classification
		// restriction.
		if (m_oCurrClassInfo == null)
		{
			return oClassInfos;
		}
		if(!oTagContext.getAttribute("ContainsChildren", false))
		{
			oClassInfos.addElement(m_oCurrClassInfo);
		}
		else
		{
			boolean bDefaultLeaf = "true".equalsIgnoreCase
                ( ConfigServer.getServer().getSysConfigValue(
                    "CLASS_DOCUMENTS_ONLY_LEAF", "true"));
			// When leaf-only mode is off, the current node is added here and makeAllChildren then
			// adds every descendant as well.
			if (!bDefaultLeaf)
			{
				oClassInfos.addElement(m_oCurrClassInfo);
			}
			makeAllChildren(m_oCurrClassInfo, oClassInfos, bDefaultLeaf);
		}
		return oClassInfos;
	}

	/**
	 * 创建分类法集合，包括当前分类法下的子分类法（基于页面过滤条件）
	 *@param oTagContext  上下文
	 *@return ClassInfos 分类法集合
	 *@throws WCMException 
	 */
	private ClassInfos makeExtraFilterClassInfos(PublishTagContext oTagContext)
	throws WCMException
	{
		// ClassInfoView不可以使用高级用法
		ClassInfos oClassInfos = new ClassInfos(null);
		
		// The page classification is used as a filter only on a classification page, with
		// FilterByPage set, and when it differs from the tag's own classification; if they are
		// equal the main set already covers it.
		if(!(oTagContext.getPageElement().getSubstance() instanceof ClassInfo)) //不在ClassInfoPage页面
			return oClassInfos;
		
		if(!oTagContext.getAttribute("FilterByPage", false)) //没有此标记，返回空		
			return oClassInfos;
		
		ClassInfo oPageClassInfo =(ClassInfo)oTagContext.getPageElement().getSubstance();
		
		if(m_oCurrClassInfo != null && oPageClassInfo.getId() == m_oCurrClassInfo.getId())  //当前分类法与页面分类法相同，不需要处理
		    return oClassInfos;

		// The page classification set is expanded by the same ContainsChildren and
		// CLASS_DOCUMENTS_ONLY_LEAF rules as the main set.
		if(!oTagContext.getAttribute("ContainsChildren", false))
		{
			oClassInfos.addElement(oPageClassInfo);
		}
		else
		{
			boolean bDefaultLeaf = "true".equalsIgnoreCase
                ( ConfigServer.getServer().getSysConfigValue(
                    "CLASS_DOCUMENTS_ONLY_LEAF", "true"));
			if (!bDefaultLeaf)
			{
				oClassInfos.addElement(oPageClassInfo);
			}
			makeAllChildren(oPageClassInfo, oClassInfos, bDefaultLeaf);
		}
		return oClassInfos;
	}

	
	
	private WCMFilter[] makeFilter(PublishTagContext oTagContext, MetaView oView,
            int nChannelId,  ClassInfos oClassInfos, 
            ClassInfos oExtraClassInfos)
	throws WCMException
	{
        String strTempTableName = oView.getTrueTableName();
        // 时间范围条件
        CMyDateTime nQueryDateStart = null;
        CMyDateTime nQueryDateEnd = null;
        String strTimeCond = "";
        // Same QUERYDAY and TimeRange rules as the multi-view variant. QUERYDAY wins and covers
        // one whole day; TimeRange gives only a lower bound; failures are swallowed and leave
        // strTimeCond empty.
        int nQueryDays = oTagContext.getAttribute("QUERYDAY", -1);
        int nTimeRange = oTagContext.getAttribute("TimeRange", -1);
        try
        {
            if (nQueryDays >= 0)
            {
                String strLastDay = CMyDateTime.now().dateAdd(3, -nQueryDays).toString("yyyy-MM-dd");
                nQueryDateEnd = new CMyDateTime();
                nQueryDateEnd.setDateTimeWithString(strLastDay + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                nQueryDateStart = new CMyDateTime();
                nQueryDateStart.setDateTimeWithString(strLastDay + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                strTimeCond = " and (WCMChnlDoc.CrTime>=? and WCMChnlDoc.CrTime<=?)";
            }
            else if (nTimeRange >= 0)
            {
                nQueryDateStart = CMyDateTime.now().dateAdd(3, -nTimeRange);
                strTimeCond = " and WCMChnlDoc.CrTime>=?";
            }
        }
        catch(Exception e){}
        // With ignoreSite set and no channel, the site restriction is left out and every channel
        // with ids of at least 1 qualifies.
        boolean bSearchInVirSite = oTagContext.getAttribute("ignoreSite", false);

        // Unlike the multi-view variant, the view id is a bound parameter here. It is added near
        // the end, because this subquery is appended after the WCMChnlDoc subquery.
        String strCond = "select 1 from XWCMClassInfoView " + "where "
                + "XWCMClassInfoView.ViewId=?" + appendClassInfos(oClassInfos);
        
        // 获取页面过滤分类法条件
        String strExtraCond = null;
        if (!oExtraClassInfos.isEmpty())
        {
        	strExtraCond = "select 1 from XWCMClassInfoView where XWCMClassInfoView.ViewId=?" + appendClassInfos(oExtraClassInfos);  
        }
         
        // Placeholder order in this subquery: status (non-preview), time start, time end, ChnlId
        // when a channel is set, and SiteId when there is no channel and site search is not
        // ignored.
        String strCond1 = "select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus"
        	+ (oTagContext.isPreview() ? ">0" : "=?") 
        	+ strTimeCond
        	// 如果没指定栏目ID，在获取数据时要加上默认条件
        	+ (nChannelId == 0 ? " and WCMCHNLDOC.CHNLID>=1 and WCMCHNLDOC.DOCCHANNEL>=1"
        			: " and WCMChnlDoc.ChnlId=?") 
        	 // 如果没有指定栏目且不忽略站点，则在SQL中做取交操作
            + (nChannelId > 0 || bSearchInVirSite ? ""
                : " and exists(select 1 from WCMChannel where WCMChannel.SiteId=?"
                + " and WCMChnlDoc.ChnlId=WCMChannel.ChannelId)");
        String strCond2 = "exists(" + strCond1 + " and " + strTempTableName
                + ".MetaDataId=WCMChnlDoc.DocId)" ;
               
        strCond2 = strCond2 + " and exists(" + strCond + " and "
                + strTempTableName + ".MetaDataId=XWCMClassInfoView.MetaDataId)";
        
        // 页面过滤分类法条件
        if( strExtraCond != null )
        {
	        // The page classification filter is a separate EXISTS clause with its own ViewId
	        // placeholder, so a record must be linked to both classification sets.
	        strCond2 = strCond2 + " and exists(" + strExtraCond + " and "
	                + strTempTableName + ".MetaDataId=XWCMClassInfoView.MetaDataId)";
        }

        String strUserDefWhere = oTagContext.getAttribute("Where");
        if (!CMyString.isEmpty(strUserDefWhere))
        {
            strCond2 += " and (" + strUserDefWhere + ")";
        }
		String strDefOrderStr = oTagContext.getAttribute("Order");
		if(CMyString.isEmpty(strDefOrderStr))
		{
		    strDefOrderStr = "MetaDataId desc";
		}
		
        WCMFilter pFilter = new WCMFilter(oView.getTrueTableName(),
                strCond2, strDefOrderStr);
      //加上状态，如果不是预览模式，则查出已发布的数据
        if(!oTagContext.isPreview())
        {
            pFilter.addSearchValues(10);
        }

        // 向pFilter添加查询参数

        // 时间范围条件的参数
        if(strTimeCond.length() > 5)
        {
        	if( nQueryDateStart != null )
        	{
        		pFilter.addSearchValues(nQueryDateStart);
        	}
        	if( nQueryDateEnd != null )
        	{
        		pFilter.addSearchValues(nQueryDateEnd);
        	}
        }
        // The channel id is bound only when positive, matching the ChnlId=? placeholder, which
        // exists only in that case.
        if(nChannelId > 0)
        {
            pFilter.addSearchValues(nChannelId);
        }
        // 增加站点过滤
        if (!bSearchInVirSite )
        { 
        	if(nChannelId == 0)
        	{
	            if (nChannelId != 0)
	            {
	                int nChannelSiteId = Channel.findById(
	                        nChannelId).getSiteId();
	                pFilter.addSearchValues(nChannelSiteId);
	            }
	            else
	            {
	                // 获取当前站点Id
	                pFilter.addSearchValues(makeRootId(oTagContext));
	            }
        	}
        }
        
        // The first ViewId parameter belongs to the main classification subquery; the second is
        // added only when the extra page subquery exists.
        pFilter.addSearchValues(oView.getId()); // 增加视图ID的过滤
        if( strExtraCond != null )
        {
	        pFilter.addSearchValues(oView.getId()); // 增加分类法过滤
        }
        
        // The filter is logged at info level when either the tag's isdebug attribute or debug
        // logging is enabled.
        if(oTagContext.getAttribute("isdebug", false) || logger.isDebugEnabled())
        {
        	logger.info("debug filter: \n"+pFilter);
        }

        // 去掉时间条件的第二个过滤器
        WCMFilter datePageFilter = null;
        // Here the untimed second filter is built whenever a time condition exists, with no
        // PageSize check. It keeps every non-date parameter in order, so it stays valid for the
        // where text with the time clause removed.
        if(strTimeCond.length() > 5)
        {
            datePageFilter = new WCMFilter();
            datePageFilter.setWhere(CMyString.replaceStr(pFilter.getWhere(), strTimeCond, ""));
            datePageFilter.setFrom(pFilter.getFrom());
            datePageFilter.addSearchValues(0);
            datePageFilter.getSearchValues().remove(0);
            
            List lstSearchValues = pFilter.getSearchValues();
            int nSearchSize = lstSearchValues.size();
            for(int i = 0; i < nSearchSize; i++)
            {
                Object obj = lstSearchValues.get(i);
                if( !(obj instanceof CMyDateTime) )
                {
                    datePageFilter.getSearchValues().add(obj);
                }
                
            }

        }
        return new WCMFilter[]{pFilter, datePageFilter};
	}
	
	/**
	 * Resolves the current classification node as a side effect and never rejects the tag.
	 */
	@Override
	protected boolean isValidate(PublishTagContext oTagContext)
			throws WCMException
	{
		// 获取当前分类法对象
		makeCurrClassInfo(oTagContext);
		return true;
	}
	
	/**
	 * 获取当前分类法对象，如果没有获取到响应的数据，则不进行任何处理并保存即可
	 *@param oTagContext 待分析的发布上下文
	 *@throws WCMException 
	 */
	private void makeCurrClassInfo(PublishTagContext oTagContext)
			throws WCMException
	{
		// The node is chosen in order of priority. An explicit ClassInfoId comes first and must
		// exist, or an exception is thrown. Next comes a classification folder as the upper host,
		// then the page element itself when it is a classification. Otherwise the node is null.
		ClassInfo oClassInfo = null;

		// 首先查找是否有直接指定的分类法Id属性
		int nClassInfoId = 0, nClassInfoId2 = 0;
		// 确定当前发布对象
		IPublishElement oPElement = oTagContext.getPageElement();
		// 上层对象
		IPublishElement oLower = oTagContext.getUpperHost();
        
		// 不作是否是分类法的判断，通过直接判断其获取数据时是否是类型对象来控制
        // 是否有直接指定的分类法Id属性
        nClassInfoId = oTagContext.getAttribute("ClassInfoId", 0);
        if(nClassInfoId > 0)		// 如果有分类法Id属性，则获取其属性
        {
            nClassInfoId2 = nClassInfoId;
            oClassInfo = ClassInfo.findById(nClassInfoId2);
            if (oClassInfo == null)
            {
                throw new WCMException(
                		I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label4","指定的分类法不存在！[ID=") + nClassInfoId2 + "]");
            }
        }
        // 由于分类法本身属于可靠对象，因此可以用于判断, 不用判断
        else if(oLower instanceof PublishFolderClassImpl)
        {
            // 当前文件夹进行对象改变，即ClassInfo
            nClassInfoId2 = oLower.getId();
            oClassInfo = (ClassInfo)oLower.getSubstance();
        }
        // 如果当前文件夹就是指定类型，则直接获取内容
        else if(oPElement.getType() == ClassInfo.OBJ_TYPE)
        {
            nClassInfoId2 = oPElement.getId();
            oClassInfo = (ClassInfo)oPElement.getSubstance();
        }

        // The field is overwritten on every call, so a node from an earlier tag never survives
        // into this one.
        m_oCurrClassInfo = oClassInfo;
	}
	
    /**
     * 获取数据所关心的字段信息，即数据查询中的Select字段列表信息
     * 
     * @param directable
     *            查询的数据表，其名称加上".SELECT"作为标签上缓存字段列表的键值
     * @param instable
     *            标签中指定SELECT字段时所使用的表名，如TRS_DOCUMENT
     * @param oTagContext
     *            当前发布上下文
     * @return select中的选取字段列表，以逗号分隔
     */
    protected String getSelectFields(String directable, String instable,
            PublishTagContext oTagContext)
    {
        // The cache key is the table name plus .SELECT, upper-cased; for example WCMDOCUMENT gives
        // WCMDOCUMENT.SELECT, stored as an extra attribute of the tag item.
        String strKey = (directable + ".SELECT").toUpperCase();
        String ret = oTagContext.getTagItem().getExtraAttributeValue(strKey);
        if (ret == null)
        {
            // The second lookup inside the lock on the tag item keeps concurrent callers from
            // computing and storing the list twice.
            synchronized (oTagContext.getTagItem())
            {
                ret = oTagContext.getTagItem().getExtraAttributeValue(strKey);
                if (ret == null)
                {
                    ret = makeSelectFields(directable, instable, oTagContext);
                    oTagContext.getTagItem().setExtraAttribute(strKey, ret);
                }
            }
        }

        return ret;
    }

    /**
     * 计算获取数据时的SelectFld，即数据库中的字段
     * 
     * @param directable:
     *      查询的数据表，如WCMDOCUMENT或元数据表
     * 
     * @param instable:
     *        由标签中的SELECT参数指定的数据表
     */
    private String makeSelectFields(String directable, String instable,
            PublishTagContext oTagContext)
    {
        ArrayList aFields = null;
        // Only the exact table name WCMDOCUMENT (any case) uses the document defaults; every
        // metadata table uses the three metadata defaults, e.g. MetaDataId,ChannelId,CRTIME.
        if (directable.equalsIgnoreCase("WCMDOCUMENT"))
            aFields = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
        else
            aFields = FIELDS_DEFAULT_LIST_OF_METADATA;

        String strSelFields = (String) aFields.get(0);
        String strField = null;
        int nSize = aFields.size();
        for (int i = 1; i < nSize; i++)
        {
            strSelFields += ("," + aFields.get(i));
        }
        //--- 获取在标签中指定的SelectFields ---
        ArrayList aTagFields = TagParseHelper.makeSelectFields(
                oTagContext.getTagItem(), instable);

        // 用户定义的字段在数据表中不存在时给出警告并忽略
        DBManager dbm = DBManager.getDBManager();
        int nTemp = aTagFields.size();
        for (int i = 0; i < nTemp; i++)
        {
            strField = (String) aTagFields.get(i);
            // A tag field that matches a default exactly (same case) is skipped, so it is not
            // selected twice.
            if (aFields.indexOf(strField) >= 0)
                continue;
            try
            {
                // 判断指定字段在数据表中是否存在
                if(dbm.getFieldInfo(directable, strField) == null)
                {
                    oTagContext.addWarning(I18NMessage.get(
                    		WCMTagParserClassDocuments.class,
                            "WCMTagParserClassDocuments.label5","TRS_DOCUMENT置标指定的Field["
                            ) + strField + I18NMessage.get(
                            		WCMTagParserClassDocuments.class,
                            "WCMTagParserClassDocuments.label6","]在WCMDocument表中不存在！"));
                    continue;
                }
            }
            catch (WCMException e)
            {
                e.printStackTrace();
                try
                {
                    oTagContext.addWarning(I18NMessage
                            .get(WCMTagParserClassDocuments.class,
                                    "WCMTagParserClassDocuments.label7",
                                    "获取指定的Field[")
                            + strField + I18NMessage.get(
                                    WCMTagParserClassDocuments.class,
                                    "WCMTagParserClassDocuments.label8",
                                            "]从WCMDocument表中发生异常！")
                            + CMyException.getStackTraceText(e));
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            
            strSelFields += ("," + strField);
        }
        return strSelFields;
    }
    
	@Override
	public void setTagItem(TagItem oTagItem)
	{
		// Stores the tag item for analyzeQuotes, which reads the ChannelId, triggerChannelIds and
		// ViewId attributes from it.
		this.m_oTagItem = oTagItem;
	}
	
    @Override
    public TemplateQuote[] analyzeQuotes(IPublishFolder pPublishFolder)
            throws WCMException
    {
        // 栏目属性处理
        String strChannelIds = m_oTagItem.getAttributeTrim("triggerChannelIds");
        if (CMyString.isEmpty(strChannelIds))
        {
        	strChannelIds = m_oTagItem.getAttribute("ChannelId");
        }
        if( !CMyString.isEmpty(strChannelIds) )
        {
            return makeQuotes(Channels.findByIds(null, strChannelIds));
        }

        int nViewId = 0;
        try
        {
        	// A missing or non-numeric ViewId leaves 0, and no quotes are returned; OWNER
        	// therefore also yields no quotes here.
        	nViewId = Integer.parseInt(m_oTagItem.getAttribute("ViewId"));
        }
        catch (Exception e)
        {}
        // ViewId为0时不返回引证关系
        if(nViewId == 0)
        {
        	return null;
        }
		/*
		 * 获取使用指定ViewId的栏目，作为引证关系
		 */
        StringBuffer strBuf = new StringBuffer(128);
        strBuf.append("exists(");
        strBuf.append("select XWCMMetaViewEmployer.ChannelId");
        strBuf.append(" from XWCMMetaViewEmployer");
        strBuf.append(" where XWCMMetaViewEmployer.ViewId=? ");
        strBuf.append("and XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId)");
        WCMFilter pFilter = new WCMFilter("WCMCHANNEL",
                "", "");
        pFilter.setWhere(strBuf.toString());
        pFilter.addSearchValues(nViewId);
        Channels oChannels = new Channels(User.getSystem());
        oChannels.open(pFilter);
        if(oChannels.isEmpty())
            return null;
        return makeQuotes(oChannels);
    }
    
    private TemplateQuote[] makeQuotes(Channels oChannels)
    throws WCMException
    {
        // The array matches the channel count; a null channel entry leaves a null slot at its
        // index. Each quote has type 1 and points at the channel's WCM type and id, with -1 as the
        // third argument.
        TemplateQuote[] quotes = new TemplateQuote[oChannels.size()];
        TemplateQuote quote = null;
        Channel oChannel = null;
        int nSize = oChannels.size();
        for(int i=0; i<nSize; i++)
        {
        	oChannel = (Channel)oChannels.getAt(i);
        	if(oChannel != null)
        	{
	            quote = new TemplateQuote();
	            quote.setQuoteType(1);
	            quote.setQuotedFolder(oChannel.getWCMType(), oChannel.getId(), -1);
	            quotes[i] = quote;
        	}
        }
        return quotes;
    }
}
