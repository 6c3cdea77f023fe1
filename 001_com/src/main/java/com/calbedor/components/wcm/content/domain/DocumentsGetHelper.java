/*
 * Builds WCMFilter objects that select document rows for a single channel, a list of channels, a
 * single site or a list of sites, by composing SQL where clauses over the WCMChnlDoc table and
 * binding positional search values in the order of their "?" marks. Each public builder first asks
 * isQueryInDocument whether the caller's filter, or the channel's query or order, mentions
 * WCMDOCUMENT. If it does, the builder hands off to an "InDocument" variant that also lists
 * WCMDocument, adds the DocId join and qualifies column names. Both forms add live or recycle-bin
 * status conditions, an optional order, then merge the caller's filter. The single-channel and
 * single-site forms also append a CrTime lower bound taken from a time range manager, which is
 * created lazily and kept in a static field. getDocuments opens a Documents list with the
 * single-channel filter, and main is a console test run over all channels.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import org.apache.log4j.Logger;

public class DocumentsGetHelper {

	/**
	 * The (?ism) flags make the test case-insensitive and let "." cross line breaks, so
	 * String.matches is true when WCMDOCUMENT appears anywhere in the text. For example,
	 * "wcmdocument.Title like ?" matches, and so does a value spread over several lines.
	 */
	private final static String REG_CONTAINS_WCMDOCUMENT = "(?ism).*WCMDOCUMENT.*";
	/** 日志对象*/
    private static Logger logger = Logger.getLogger(DocumentsGetHelper.class);

    /**
     * Stays null until first use; makeChannelFilter(Channel, ...) and both single-site builders
     * create it before they read it, while the multi-site and multi-channel builders never use it.
     */
    private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;

    /**
     * Same as the three-argument form with ordering turned on.
     */
    public static Documents getDocuments(Channel _channel,WCMFilter _filter)
                throws WCMException{
        return getDocuments(_channel,_filter,true);

    }
    
    public static Documents getDocuments(Channel _channel,WCMFilter _filter,boolean _bIncludeOrder)
    	throws WCMException{
    	
	    // Live rows only, with reference channel id 0; the force-first-load-ids flag is set on the
	    // built filter before Documents are opened with it.
	    WCMFilter filter = makeChannelFilter(_channel,_filter,_bIncludeOrder,false);
	    filter.setForceFirstLoadIds(true);
	    return (Documents)Documents.openWCMObjs(null,filter);
}

    /**
     * Builds a live-rows filter with no order and reference channel id 0.
     */
    public static WCMFilter makeChannelFilter(Channel _channel,
            WCMFilter _filter) throws WCMException {
        return makeChannelFilter(_channel,_filter,false,false);
    }

    public static WCMFilter makeChannelFilter(Channel _channel,
            WCMFilter _filter, boolean _bIncludeOrder, boolean _bFromRecycle)
            throws WCMException {
        // Passes 0 as the reference channel id, which only the WCMDocument form uses when it looks
        // up a meta view.
        return makeChannelFilter(_channel,_filter,_bIncludeOrder,_bFromRecycle, 0);
    }
    
	/**
	 * 获取频道的 Documents 过滤器
	 * 
	 * @param _channel 频道
	 * @param _filter 过滤器
	 * @param _bIncludeOrder 是否构建排序信息
	 * @param _bFromRecycle 是否查询回收站
	 * @param _nTrueChannelId 参考频道的id
	 */
    public static WCMFilter makeChannelFilter(Channel _channel,
            WCMFilter _filter, boolean _bIncludeOrder, boolean _bFromRecycle, int _nTrueChannelId)
            throws WCMException {
    	
    	// Created before the routing test because makeChannelFilterInDocument reads this field
    	// without a null check and depends on it being set here.
    	if(m_oTimeRangeMgr == null){
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}
    	
    	if(isQueryInDocument(_filter, _channel)){
    		return makeChannelFilterInDocument(_channel, _filter, _bIncludeOrder, _bFromRecycle, _nTrueChannelId);
    	}
    	
        StringBuffer buff = new StringBuffer();
        String sQuery = _channel.getQuery();
        // When the channel is not search-only, rows are tied to it through CHNLID=?; a search-only
        // channel is limited by its own query alone.
        boolean bInCurrChannelSearch = !_channel.isOnlySearch();
        boolean bAppendChannelLimit = false;
        if (bInCurrChannelSearch) {
            buff.append("CHNLID=?");
            bAppendChannelLimit = true;
        }
        // Example: not search-only with query "DOCTYPE=20" gives "CHNLID=? and (DOCTYPE=20)"; a
        // search-only channel gives "(DOCTYPE=20)"; a search-only channel with no query leaves the
        // clause empty.
        if (sQuery != null && sQuery.trim().length() > 0) {
            buff.append(bAppendChannelLimit ? " and (" : "(").append(sQuery)
                    .append(')');
        }
        String sWhere = buff.toString();
        buff.setLength(0);

        String sUperCaseWhere = sWhere.toUpperCase();
        // The match is an exact substring of the upper-cased text, so "SRCCHNLID = 0" with spaces
        // is not rewritten; on a match the whole clause, literals included, is replaced by its
        // upper-case copy.
        if((sUperCaseWhere.indexOf("SRCCHNLID=0") ) >=0) {
        	sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0","MODAL=1");
        	sWhere = sUperCaseWhere;
        }
        // 去掉 WCMDocument 与 WCMChnlDoc 的关联条件
        if((sUperCaseWhere.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") ) >=0) {
        	sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID","1=1");
        	sWhere = sUperCaseWhere;
        }
        String sExtraWhere = null;
        // A blank caller where becomes null, so the keyword tests below skip it.
        if (_filter != null && _filter.getWhere() != null) {
            sExtraWhere = _filter.getWhere().trim().toUpperCase();
            if (sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        // 当已经含有DOCSTATUS条件时，不再添加DOCSTATUS的过滤
        if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)||
                (sUperCaseWhere.indexOf("DOCSTATUS") >= 0)) {
            buff.append(_bFromRecycle ? " (Modal<0 or DocChannel<0)" : " Modal>0 and DocChannel>0");
        } else {
            buff.append(_bFromRecycle ? " (DOCSTATUS<0 or Modal<0 or DocChannel<0)"
                      : " DOCSTATUS>0 and Modal>0 and DocChannel>0");
        }
        // The CHNLID>0 bound is added only when neither clause contains CHNLID. The CHNLID=? added
        // above already contains it, so in practice this applies to search-only channels whose
        // query does not mention it. It is never added for the recycle bin.
        if ((sExtraWhere == null || sExtraWhere.indexOf("CHNLID") < 0)
                && (sUperCaseWhere.indexOf("CHNLID") < 0)) {
            buff.append(_bFromRecycle ? "" : " and CHNLID>0");
        }
        // Example, live, not search-only, no query, no caller where: "CHNLID=? AND ( DOCSTATUS>0
        // and Modal>0 and DocChannel>0)".
        sWhere += " AND (" + buff.toString() + ")";

        String sOrder;
        // Order falls back from the channel, to its site, to the fixed default; when no order is
        // wanted an empty string is passed.
        if (_bIncludeOrder) {
            // 默认排序是频道设置或者站点设置或者缺省:主要排序降序+文档顺序降序
            sOrder = _channel.getOrderBy();
            if ((sOrder == null) || sOrder.trim().length() == 0) {
                sOrder = _channel.getSite().getOrderBy();
                if (sOrder == null || sOrder.trim().length() == 0) {
                    sOrder = "DOCORDERPRI desc, DocOrder desc";
                }
            }
        }
        else {
            sOrder = "";
        }
        WCMFilter aFilter = new WCMFilter("WCMCHNLDOC",sWhere, sOrder);
        if(bInCurrChannelSearch){
            // The channel id is bound to the CHNLID=? mark, which comes first in the clause.
            aFilter.addSearchValues(_channel.getId());
        }
        // The caller's filter is merged after the channel id has been added, so its conditions and
        // values follow the ones built here.
        aFilter.mergeWith(_filter);

        // A null start time means no lower bound is applied.
        CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());        
        if(dtStartTime != null)
        {
            sWhere = aFilter.getWhere();
            if(sWhere.length() > 0)
                sWhere += " and ";
            sWhere += "CrTime >= ?";
            aFilter.setWhere(sWhere);            
            // The CrTime mark is now the last "?" in the clause, so its value goes at index
            // size(). For example, the channel id plus one merged value puts the date at index 2.
            int nIndex = 0;
            if(aFilter.getSearchValues() != null)
            {
                nIndex = aFilter.getSearchValues().size();
            }
            aFilter.addSearchValues(nIndex, dtStartTime);     
        }
        return aFilter;
    }
    
	/**
	 * 获取频道的 Documents 过滤器(带出内置表形式)
	 * 
	 * @param _channel 频道
	 * @param _filter 过滤器
	 * @param _bIncludeOrder 是否构建排序信息
	 * @param _bFromRecycle 是否查询回收站
	 * @param _nTrueChannelId 参考频道的id
	 */
    private static WCMFilter makeChannelFilterInDocument(Channel _channel, 
    			WCMFilter _filter, boolean _bIncludeOrder, boolean _bFromRecycle, 
    			int _nTrueChannelId) throws WCMException {
   		      
        StringBuffer buff = new StringBuffer();
        
        // The DocId join is always the first condition, so this clause is never empty.
        buff.append("WCMDocument.DocId=WCMChnlDoc.DocId");
        String sQuery = _channel.getQuery();
        boolean bInCurrChannelSearch = !_channel.isOnlySearch();
        if (bInCurrChannelSearch) {
            buff.append(" and WCMChnlDoc.CHNLID=?");
        }
        if (sQuery != null && sQuery.trim().length() > 0) {
            buff.append(" AND (").append(sQuery).append(')');
        }
        String sWhere = buff.toString();
        buff.setLength(0);

        String sUperCaseWhere = sWhere.toUpperCase();
        // Only the SRCCHNLID rewrite is applied here; the WCMDocument join is kept because
        // WCMDocument is in the table list.
        if((sUperCaseWhere.indexOf("SRCCHNLID=0") ) >=0) {
        	sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0","MODAL=1");
        	sWhere = sUperCaseWhere;
        }
        
        String sExtraWhere = null;
        if (_filter != null && _filter.getWhere() != null) {
            sExtraWhere = _filter.getWhere().trim().toUpperCase();
            if (sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        // 当已经含有DOCSTATUS条件时，不再添加DOCSTATUS的过滤
        if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)||
                (sUperCaseWhere.indexOf("DOCSTATUS") >= 0)) {
            // Same status rules as the plain form, with every column qualified by WCMChnlDoc to
            // avoid ambiguity once WCMDocument is joined.
            buff.append(_bFromRecycle ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        } else {
            buff.append(_bFromRecycle ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
                      : " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        }
        if ((sExtraWhere == null || sExtraWhere.indexOf("CHNLID") < 0)
                && (sUperCaseWhere.indexOf("CHNLID") < 0)) {
            // The substring test also catches the WCMChnlDoc.CHNLID=? added above, so this bound
            // is added only for search-only channels.
            buff.append(_bFromRecycle ? "" : " and WCMChnlDoc.CHNLID>0");
        }
        sWhere += " AND (" + buff.toString() + ")";

        String sOrder;
        if (_bIncludeOrder) {
            // 默认排序是频道设置或者站点设置或者缺省:主要排序降序+文档顺序降序
            sOrder = _channel.getOrderBy();
            if ((sOrder == null) || sOrder.trim().length() == 0) {
            	// A null site now falls through to the default order instead of being
            	// dereferenced. The inner assignment keeps the site's order when it is non-blank.
            	WebSite site = _channel.getSite();
            	if(site == null || 
            			((sOrder = site.getOrderBy()) == null 
            					|| sOrder.trim().length() == 0)) {
            		sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
            	}
            }
        }
        else {
            sOrder = "";
        }
        // The channel id is bound at index 0, which matches its mark being the first "?" after the
        // DocId join.
        int nSearchParamIndex = 0; //参数位置
        WCMFilter aFilter = null;
       
        //查找到频道目前的表单以及表单的情况
        IMetaViewEmployerMgr m_oMetaViewEmployerMgr  = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
        Channel currChannel = Channel.findById(_nTrueChannelId);
        MetaView view = null;
        if (null != currChannel) {
            view = m_oMetaViewEmployerMgr.getViewOfEmployer(currChannel);
        }
        
        if(view != null){
        	// When a view exists, its table name from getTrueTableName is added to the table list
        	// after WCMChnlDoc and WCMDocument.
        	aFilter = new WCMFilter("WCMChnlDoc,WCMDocument," + view.getTrueTableName(),sWhere, sOrder);
        }else{
	        aFilter = new WCMFilter("WCMCHNLDOC,WCMDocument",sWhere, sOrder);
        }
        if(bInCurrChannelSearch){
            aFilter.addSearchValues(nSearchParamIndex ++, _channel.getId());
        }
        
        aFilter.mergeWith(_filter);
        
        // Same trailing start-time bound as the plain form, on the WCMDocument creation time.
        CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());        
        if(dtStartTime != null)
        {
        	sWhere = aFilter.getWhere();
        	if(sWhere.length() > 0)
        		sWhere += " and ";
        	sWhere += "WCMDocument.CrTime >= ?";
        	aFilter.setWhere(sWhere);            
        	int nIndex = 0;
        	if(aFilter.getSearchValues() != null)
        	{
        		nIndex = aFilter.getSearchValues().size();
        	}
        	aFilter.addSearchValues(nIndex, dtStartTime);     
        }
        return aFilter;
    }

    /**
     * Site form: an exists subquery on WCMChannel keeps rows whose channel belongs to the site. In
     * the recycle form it also accepts a negated channel id, for example CHNLID -15 for channel
     * 15. isQueryInDocument gets a null channel here, so only the caller's filter decides the
     * routing.
     */
    public static WCMFilter makeFilter(WebSite _site, WCMFilter _extraFilter,
            boolean _bIncludeOrder, boolean _bFromRecycle) {
    	if(isQueryInDocument(_extraFilter, null)){
    		return makeFilterInDocument(_site, _extraFilter, _bIncludeOrder, _bFromRecycle);
    	}
    	
        WCMFilter aFilter = new WCMFilter("WCMCHNLDOC",null,null);
        String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
            + (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)" : "WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
            + " and SiteId=?)";
        String sExtraWhere = null;
        if(_extraFilter != null && _extraFilter.getWhere() != null){
            sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
            if(sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        StringBuffer buff = new StringBuffer(sWhere.length() + 40);
        buff.append(sWhere);
        // Only the caller's where is checked for DOCSTATUS here. The recycle form also treats a
        // negative ChnlId as a binned row.
        if(sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
            buff.append(_bFromRecycle ?" and (Modal<0 or DocChannel<0 or ChnlId<0)":" and Modal>0 and DocChannel>0");
        else
            buff.append(_bFromRecycle ? " and (DocStatus<0 or Modal<0 or DocChannel<0 or ChnlId<0)" 
                    : " and DOCSTATUS>0 and Modal>0 and DocChannel>0");
        aFilter.setWhere(buff.toString());
        // The site id is the only value so far and binds to SiteId=?.
        aFilter.addSearchValues(_site.getId());

        String sOrder;
        if (_bIncludeOrder) {
            // The site list always orders by creation time, newest first; channel and site order
            // settings are not used.
            sOrder = "CrTime Desc";
        }
        else {
            sOrder = "";
        }
        aFilter.setOrder(sOrder);
        aFilter.mergeWith(_extraFilter);
        
        // Created here as well, since this path can run before any channel filter has been built.
        if(m_oTimeRangeMgr == null){
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}
        // Uses the two-argument overload with the site id and the constant 103. The date is added
        // at the end because its mark is appended last, after the merge.
        CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(),103);        
        if(dtStartTime != null)
        {
            sWhere = aFilter.getWhere();
            if(sWhere.length() > 0)
                sWhere += " and ";
            sWhere += "CrTime >= ?";
            aFilter.setWhere(sWhere);            
            aFilter.addSearchValues(dtStartTime);
                
        }
        return aFilter;

    }
    
    private static WCMFilter makeFilterInDocument(WebSite _site, WCMFilter _extraFilter,
            boolean _bIncludeOrder, boolean _bFromRecycle) {
        WCMFilter aFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT", null, null);
        // Same subquery as the plain site form, followed by the DocId join to WCMDocument.
        String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
            + (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
            		: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
            + " and SiteId=?) and WCMChnlDoc.DocId=WCMDocument.DocId";
        String sExtraWhere = null;
        if(_extraFilter != null && _extraFilter.getWhere() != null){
            sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
            if(sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        StringBuffer buff = new StringBuffer(sWhere.length() + 40);
        buff.append(sWhere);
        // Same status choice as the plain site form, qualified with WCMChnlDoc.
        if(sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
            buff.append(_bFromRecycle ?" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)" : 
            	" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        else
            buff.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or" +
            ""
            		+ " WCMChnlDoc.ChnlId<0)" 
                    : " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        aFilter.setWhere(buff.toString());
        aFilter.addSearchValues(_site.getId());

        String sOrder;
        if (_bIncludeOrder) {
            // The order is qualified as WCMChnlDoc.CrTime, since both tables may have a CrTime
            // column.
            sOrder = "WCMChnlDoc.CrTime Desc";
        }
        else {
            sOrder = "";
        }
        aFilter.setOrder(sOrder);
        aFilter.mergeWith(_extraFilter);
        
        if(m_oTimeRangeMgr == null){
    		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
    	}
        // Same site start-time bound, on WCMChnlDoc.CrTime.
        CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(),103);        
        if(dtStartTime != null)
        {
            sWhere = aFilter.getWhere();
            if(sWhere.length() > 0)
                sWhere += " and ";
            sWhere += "WCMChnlDoc.CrTime >= ?";
            aFilter.setWhere(sWhere);            
            aFilter.addSearchValues(dtStartTime);
                
        }
        return aFilter;

    }
    
    /**
     * Returns null for a null or empty list. A single site is delegated to the single-site form,
     * which also adds the start-time bound.
     */
    public static WCMFilter makeFilter(WebSites _sites,
            WCMFilter _extraFilter, boolean _bIncludeOrder, 
            boolean _bFromRecycle) {
        if(_sites == null || _sites.isEmpty()){
            return null;
        }
        if(_sites.size() == 1) {
            return makeFilter((WebSite) _sites.getAt(0),_extraFilter,_bIncludeOrder,
                    _bFromRecycle);
        }
        
        if(isQueryInDocument(_extraFilter, null)){
            return makeFilterInDocument(_sites, _extraFilter, _bIncludeOrder, _bFromRecycle);
        }
        
        WCMFilter aFilter = new WCMFilter("WCMCHNLDOC",null,null);
        // One "?" per site, with ids added in list order. Example, three sites: "SiteId
        // in(?,?,?))" bound to the ids at positions 0, 1 and 2.
        StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
        sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
            + (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)" : "WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
            + " and SiteId in(?");
        aFilter.addSearchValues(_sites.getIdAt(0));
        for(int i = 1, nSize = _sites.size(); i< nSize;i++) {
            sbWhere.append(",?");
            aFilter.addSearchValues(_sites.getIdAt(i));
        }
        sbWhere.append("))");
        // In the multi-site form no CHNLID or start time limit is added outside the bin.
        sbWhere.append(_bFromRecycle ? " and (DocChannel<0 or Modal<0 or ChnlId<0" : " and DocChannel>0 and Modal>0");
        String sExtraWhere = null;
        if(_extraFilter != null && _extraFilter.getWhere() != null){
            sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
            if(sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        // Example, recycle with no caller where: " and (DocChannel<0 or Modal<0 or ChnlId<0 or
        // DOCSTATUS<0)". Example, live with DOCSTATUS in the caller where: " and DocChannel>0 and
        // Modal>0".
        if(sExtraWhere == null || (sExtraWhere.indexOf("DOCSTATUS") < 0)){
            sbWhere.append(_bFromRecycle ? " or DOCSTATUS<0" : " and DOCSTATUS>0");
        }
        // Closes the parenthesis opened for the recycle form.
        if(_bFromRecycle){
            sbWhere.append(")");
        }
        
        aFilter.setWhere(sbWhere.toString());

        String sOrder;
        if (_bIncludeOrder) {
            sOrder = "CrTime Desc";
        }
        else {
            sOrder = "";
        }
        aFilter.setOrder(sOrder);
        aFilter.mergeWith(_extraFilter);
        
        return aFilter;
    }
    
    /**
     * Reached only with two or more sites. The subquery here matches CHNLID to ChannelId directly
     * in both modes, and no start-time bound is added.
     */
    private static WCMFilter makeFilterInDocument(WebSites _sites, WCMFilter _extraFilter, 
    				boolean _bIncludeOrder, boolean _bFromRecycle) {
        WCMFilter aFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT",null,null);
        StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
        sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId" 
            + " and SiteId in(?");
        aFilter.addSearchValues(_sites.getIdAt(0));
        for(int i = 1, nSize = _sites.size(); i< nSize;i++) {
            sbWhere.append(",?");
            aFilter.addSearchValues(_sites.getIdAt(i));
        }
        sbWhere.append(")) and WCMChnlDoc.DocId=WCMDocument.DocId");
        String sExtraWhere = null;
        if(_extraFilter != null && _extraFilter.getWhere() != null){
            sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
            if(sExtraWhere.length() == 0)
                sExtraWhere = null;
        }
        // Unlike the plain multi-site form, the status conditions are added as a block, with the
        // recycle tests already in their own parentheses.
        if(sExtraWhere != null && (sExtraWhere.indexOf("DOCSTATUS") >= 0)){
            sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        }else{
            sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " and WCMChnlDoc.DOCSTATUS>0 "
            	+ "and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
        }
        
        aFilter.setWhere(sbWhere.toString());

        String sOrder;
        if (_bIncludeOrder) {
            sOrder = "WCMChnlDoc.CrTime Desc";
        }
        else {
            sOrder = "";
        }
        aFilter.setOrder(sOrder);
        aFilter.mergeWith(_extraFilter);
        
        return aFilter;
    }
    
	/**
	 * _channels must be non-null because isEmpty is called on it first. An empty list yields null.
	 * A single channel goes through the single-channel builder with ordering on, which also
	 * applies the channel query and the start-time bound.
	 */
	public static WCMFilter makeChannelFilter(Channels _channels, WCMFilter _filter,
			boolean _bFromRecycle) throws WCMException {
	    if(_channels.isEmpty()){
	        return null;
	    }
	    if(_channels.size() == 1){
	    	return makeChannelFilter((Channel) _channels.getAt(0),_filter,true,_bFromRecycle);
	    }
	    
	    if(isQueryInDocument(_filter, null)){
	    	return makeChannelFilterInDocument(_channels, _filter, _bFromRecycle);
	    }
	    
	    // With several channels DOCSTATUS is always constrained, even when the caller's where has
	    // its own DOCSTATUS test.
	    final String  DEFAULT_WHERE = _bFromRecycle ? 
	    		"(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : 
	    		"WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 and "
			+ "WCMChnlDoc.Modal>0";
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);
		if(!_channels.isEmpty()) {
			sbWhere.append("ChnlId in(");
		}
		// Example, two channels: "ChnlId in(?,?) and WCMChnlDoc.DocChannel>0 and
		// WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0", with the ids bound in list order.
		for(int i = 0, nSize = _channels.size(); i< nSize;i++) {
			if(i > 0) {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(_channels.getIdAt(i));
		}
		if(!_channels.isEmpty()) {
			sbWhere.append(") and ");
		}
		sbWhere.append(DEFAULT_WHERE);
		filter.setWhere(sbWhere.toString());
		
		// No order, channel query or start-time bound is added here; any of these can only come
		// from the merged caller filter.
		filter.mergeWith(_filter);
		
		return filter;
	}
	
	/**
	 * 获取频道列表的 WCMFilter(带出内置表形式)
	 */
	private static WCMFilter makeChannelFilterInDocument(Channels _channels,
			WCMFilter _filter, boolean _bFromRecycle) {
		// The text starts with a space and ends with the DocId join, so the clause reads ") and
		// ... and WCMDocument.DocId=WCMChnlDoc.DocId".
		final String DEFAULT_WHERE = (_bFromRecycle ? 
	    		" (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : 
	    		" WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and "
			+ "WCMChnlDoc.Modal>0") + " and WCMDocument.DocId=WCMChnlDoc.DocId";
		WCMFilter filter = new WCMFilter("WCMChnlDoc,WCMDocument","","");
		StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);
		if(!_channels.isEmpty()) {
			sbWhere.append("WCMChnlDoc.ChnlId in(");
		}
		for(int i = 0, nSize = _channels.size(); i< nSize;i++) {
			if(i > 0) {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(_channels.getIdAt(i));
		}
		if(!_channels.isEmpty()) {
			sbWhere.append(") and ");
		}
		sbWhere.append(DEFAULT_WHERE);
		filter.setWhere(sbWhere.toString());
		
		filter.mergeWith(_filter);
		
		return filter;
	}
	
	/**
	 * 判断当前查询是否涉及 WCMDocument 表
	 * 
	 * @param _filter	过滤器
	 * @param _channel	频道
	 */
	private static boolean isQueryInDocument(WCMFilter _filter, Channel _channel) {
		// The caller's where, order and select are checked in that order; any match routes to the
		// WCMDocument form.
		if(null != _filter){
    		if(_filter.getWhere() != null && _filter.getWhere().matches(REG_CONTAINS_WCMDOCUMENT)) {
    			return true;
    		}
    		if(_filter.getOrder() != null && _filter.getOrder().matches(REG_CONTAINS_WCMDOCUMENT)) {
    			return true;
    		}
    		if(_filter.getSelect() != null && _filter.getSelect().matches(REG_CONTAINS_WCMDOCUMENT)) {
    			return true;
    		}
    	}
    	
    	// With a null filter and a null channel the result is false.
    	if(null == _channel) {
    		return false;
    	}

		// The channel's query and order count as well, because both are copied into the built
		// clause.
		String sQuery = _channel.getQuery();
		if(sQuery != null && sQuery.matches(REG_CONTAINS_WCMDOCUMENT)){
			return true;
		}

		String sOrder = _channel.getOrderBy();
		if(sOrder != null && sOrder.matches(REG_CONTAINS_WCMDOCUMENT)){
			return true;
		}

		return false;
	}
	
    /**
     * 列出目录下的jsp文件，并测试各频道文档的获取
     * @param args
     */
    public static void main(String[] args) {
        // First lists each directory, printing names that contain "jsp" after their first
        // character, and printing subdirectory names.
        String[] pPath = { "D:\\SampleSite\\webapps\\wcm\\wcm_use\\", "D:\\SampleSite\\webapps\\wcm\\test\\", "D:\\SampleSite\\webapps\\wcm\\temp\\"};
        for (int i = 0; i < pPath.length; i++) {
            System.out.println(I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label1", "目录:") + pPath[i] + "<BR>");
            FileStore file = new FileService(pPath[i]);
            FileStore[] pFiles = file.listFiles();
            for (int j = 0; j < pFiles.length; j++) {
                // indexOf > 0 requires "jsp" past position 0, so "a.jsp" is printed but "jsp.txt"
                // is not.
                if (pFiles[j].getName().indexOf("jsp") > 0) {
                    System.out.println(I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label2", "文件:") + pFiles[j].getName());
                }
                if (pFiles[j].isDirectory()) {
                    System.out.println(I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label1", "目录:") + pFiles[j].getName());
                }
            }
        }
        try {
            DebugTimer timer = new DebugTimer();
            Documents newDocuments = null;
            WCMFilter filter = new WCMFilter();
            // Each channel is asked for at most one document, so the timing mostly reflects how
            // costly the query is.
            filter.setMaxRowNumber(1);
            // Opens every channel ordered by ChannelId, with empty table and where values.
            WCMFilter chnlFilter = new WCMFilter("", "", "ChannelId");
            Channels channels = (Channels) Channels.openWCMObjs(null, chnlFilter);
            for (int i = 0, nSize = channels.size(); i < nSize; i++) {
                Channel channel = (Channel) channels.getAt(i);
                if (channel == null)
                    continue;
                timer.start();
                try {
                    // An exception is logged with the channel, and the loop goes on to the timing
                    // and clear steps.
                    newDocuments = DocumentsGetHelper.getDocuments(channel, filter);
                }
                catch (Throwable _oE) {
                    logger.error("[" + channel + I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label4", "]出现异常!"), _oE);
                }
                timer.stop();
                // Fetches slower than 2000 ms are logged with the row count and the SQL of the
                // filter actually used.
                if (timer.getTime() > 2000) {
                    logger.info("Long!!! get [" + channel + "] documents use[" + timer.getTime() + "]ms [" + newDocuments.size()
                                    + "] SQL:" + newDocuments.getFilter().toSQL());
                }
                newDocuments.clear();
            }
            
        }
        catch (Exception _oE) {
            logger.error(I18NMessage.get(DocumentsGetHelper.class, "DocumentsGetHelper.label5", "测试出现异常！"), _oE);
        }
    }
}
