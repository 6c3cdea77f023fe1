/*
 * Builds the record list for a list tag on classification pages. It returns either metadata view
 * rows or plain documents, filtered by classification, channel or site, publish status and an
 * optional time window. findObjects first calls makeCurrClassInfo to set m_oCurrClassInfo, then
 * makeChannelId, which also sets m_oCurrFolder. A positive view id goes to queryViewDatas(int),
 * which gets its WHERE and bound values from makeFilter. A ViewIds list goes to the string
 * overload, and without either the documents are queried through ClassInfoViewMgr. analyzeQuotes
 * only reads the tag item stored by setTagItem, so that must be called first.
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

/**
 *
 * 处理分类法页面节点上的docList相关标签
 *
 */

public class WCMTagParserClassDocuments extends BaseTagParser4List{
	private static Logger logger = Logger.getLogger(WCMTagParserClassDocuments.class);
	 
	/**
	 * Current classification, rebuilt by makeCurrClassInfo on every isValidate and findObjects
	 * call and read by the query helpers and makeRecordCount; it is null when no source yields a
	 * classification.
	 */
	private ClassInfo m_oCurrClassInfo = null;
	/**
	 * Kept only for analyzeQuotes, which has no tag context and reads its attributes from here.
	 */
	private TagItem m_oTagItem = null;
	/**
	 * Used only by the plain document branch of findObjects.
	 */
	private ClassInfoViewMgr m_oCurrClassInfoViewMgr = new ClassInfoViewMgr();
	/**
	 * Resolves the view bound to a channel when the ViewId attribute is OWNER; set once per parser
	 * instance in the constructor.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	
	/**
	 * Columns always selected for WCMDOCUMENT queries, ahead of any fields the tag asks for;
	 * makeSelectFields picks this list only for that table name.
	 */
	private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);
	private static ArrayList FIELDS_DEFAULT_LIST_OF_METADATA;
	static{
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCKIND");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCVERSION");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCRELTIME");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCPUBTIME");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");
		
		// Columns always selected for any other table, which here means a metadata view's table.
		FIELDS_DEFAULT_LIST_OF_METADATA = new ArrayList(4);
		FIELDS_DEFAULT_LIST_OF_METADATA.add("MetaDataId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("ChannelId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("CRTIME");
	}
	
	public WCMTagParserClassDocuments(){
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}
	
	/**
	 * Branch order: a positive view id wins, then a non-empty ViewIds list, then the plain
	 * document query. The NUM and StartPos sizing rules repeat in each branch.
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext _context)throws WCMException {
		// Must run before makeChannelId and the query helpers, since they read m_oCurrClassInfo.
		makeCurrClassInfo(_context);
		
		int nChannelId = makeChannelId(_context);

		int nViewId = 0;
		// With OWNER, an unknown channel leaves nViewId at 0, so control falls through to ViewIds
		// or to the document query.
		if("OWNER".equalsIgnoreCase(_context.getAttribute("ViewId"))){//指定的是"OWNER"
			Channel channel = Channel.findById(nChannelId);
			if(channel != null){
				MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
				nViewId = view.getId();
			}
		}else{
			nViewId = _context.getAttribute("ViewId", 0);//使用ViewId属性
		}
		
		if(nViewId > 0){
			return queryViewDatas(_context,nViewId,nChannelId);
		}

		String sViewIds = _context.getAttribute("ViewIds");
		if(!CMyString.isEmpty(sViewIds)){
			return queryViewDatas(_context, sViewIds,nChannelId);
		}
		
		// Cached on the tag item under the key WCMDOCUMENT.SELECT, so later calls with the same
		// tag item reuse the string.
		String sSelectFields = getSelectFields("WCMDOCUMENT","TRS_DOCUMENT",_context);
		WCMFilter filter = new WCMFilter("","","DocId Desc",sSelectFields);
		
		StringBuffer whereBuff = new StringBuffer(128);				
		// Preview accepts any status of 1 or more; otherwise the value 10 is bound to the single
		// DocStatus placeholder.
		if(_context.isPreview()){
			whereBuff.append("DocStatus>=1");
		}else{
			whereBuff.append("DocStatus=?");		
			filter.addSearchValues(10);		
		}
		
				
		// Adds the channel condition when CHNLSELF is true, or when neither All nor a positive
		// SiteId is given. For example, All=true with CHNLSELF unset adds no channel condition.
		if(_context.getAttribute("CHNLSELF", false) || 
		   !(_context.getAttribute("All", false) || _context.getAttribute("SiteId", 0) > 0)){
			whereBuff.append(" and DOCCHANNEL=?");
			filter.addSearchValues(nChannelId);
		}
		filter.setWhere(whereBuff.toString());
		whereBuff.setLength(0);

		
		// The system setting defaults to true, so without configuration only leaf classifications
		// are collected when children are included.
		boolean bOnlyLeaf = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CLASS_DOCUMENTS_ONLY_LEAF", "true"));
		boolean bContainsChilden = _context.getAttribute("ContainsChildren", false);
		// Stays empty when there is no current classification; the empty set is passed on to
		// queryDocuments as is.
		ClassInfos classInfos = new ClassInfos(null);
		if(m_oCurrClassInfo != null){
			if(bContainsChilden){
				makeAllChildren(m_oCurrClassInfo, classInfos,bOnlyLeaf);
			}else{
				classInfos.addElement(m_oCurrClassInfo);
			}
		}

		// The default of 300 is written back to the tag item, so later readers of NUM on the same
		// tag see 300.
		int nMaxNum = _context.getAttribute("NUM",-1);
		if(nMaxNum == -1){
			nMaxNum = 300;
			_context.getTagItem().setAttribute("NUM",nMaxNum);
		}

		int nStartPos = _context.getAttribute("StartPos", 0);
		// StartPos widens the fetch so the skipped rows are still read: NUM 20 with StartPos 10
		// fetches 30 rows.
		if(nStartPos > 0){
			nMaxNum += nStartPos;
		}
		
		// Without a PageSize the page covers the whole fetch, 30 rows in the example above.
		int nPageSize = _context.getAttribute("PageSize",nMaxNum);
		filter.setPageSize(nPageSize);
		filter.setMaxRowNumber(nMaxNum);
		
		
		DebugTimer	timer = new DebugTimer();
		timer.start();	
		Documents documents = m_oCurrClassInfoViewMgr.queryDocuments(null,classInfos,filter);	
		timer.stop();	
		// Details are logged only for queries taking 1000 ms or more, and only with debug logging
		// on.
		if(timer.getTime() >= 1000 && logger.isDebugEnabled()){
			logger.debug("========Query documents of classinfos use["+timer.getTime()+"]ms!=========");
			logger.debug(documents.getFilter());
			logger.debug("========PageElement Info=========");
			logger.debug(_context.getPageContext().getPageElement().getInfo());
			logger.debug("========Template Info=========");
			logger.debug(_context.getPageContext().getTemplate());			
			logger.debug("========TagItem Info=========");
			logger.debug(_context.getTagItem());			
		}
		return documents;
	}
	 
	
	/**
	 * Walks the tree depth first and records each node after its children. For A with children B
	 * (a leaf) and C, where C has child D, the full walk records B, D, C, A; with _bOnlyLeaf it
	 * records only B and D. A node counts as a leaf when none of its children is non-null.
	 */
	private void makeAllChildren(ClassInfo _parentClassInfo,ClassInfos _recordClassInfos,boolean _bOnlyLeaf)throws WCMException{
		ClassInfos children = _parentClassInfo.getChildren(true);
		int nSize = children.size();
		int nChildSize = 0;
		for(int nIndex=0; nIndex<nSize; nIndex++){
			ClassInfo child = (ClassInfo)children.getAt(nIndex);
			if(child != null){
				nChildSize++;
				this.makeAllChildren(child,_recordClassInfos,_bOnlyLeaf);			
			}
		}

		if(_bOnlyLeaf){
			if(nChildSize == 0){
				_recordClassInfos.addElement(_parentClassInfo);
			}
		}else{
			_recordClassInfos.addElement(_parentClassInfo);	
		}
		
	}
	

	/**
	 * The first id of the comma list is checked to exist and gives the table. Every id goes
	 * literally into the ViewId IN list, so "5,7" becomes IN (5,7).
	 */
	private CMSBaseObjs queryViewDatas(PublishTagContext _context,String _sViewIds,int _nChannelId)throws WCMException{
		int[] aViewIds = CMyString.splitToInt(_sViewIds, ",");
		MetaView view = MetaView.findById(aViewIds[0]);
		if(view == null){
			throw new WCMException(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label9","指定的视图不存在！[视图Id=")+aViewIds[0]+"]");
		}
		String sTableName = view.getTrueTableName();


		ClassInfos classInfos = this.makeClassInfos(_context);

		String sChnlDocTimeLimitWhere = "";

		// QUERYDAY takes precedence over TimeRange. QUERYDAY gives a closed window over one whole
		// date, from 00:00:00 to 23:59:59. TimeRange gives only a lower bound, offset from now
		// through dateAdd with field code 3.
		int nPublishDay = _context.getAttribute("QUERYDAY", -1);
		int nTimeRange = _context.getAttribute("TimeRange", -1);
		CMyDateTime dtStartTime = null,dtEndTime=null;
		try{
			if(nPublishDay >= 0){
				String sDate = CMyDateTime.now().dateAdd(3, -nPublishDay).toString("yyyy-MM-dd");
				dtEndTime = new CMyDateTime();
				dtEndTime.setDateTimeWithString(sDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
				dtStartTime = new CMyDateTime();
				dtStartTime.setDateTimeWithString(sDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
				sChnlDocTimeLimitWhere = " and (WCMChnlDoc.CrTime>=? and WCMChnlDoc.CrTime<=?)";
			}else if(nTimeRange >= 0){
				dtStartTime = CMyDateTime.now().dateAdd(3, -nTimeRange);
				sChnlDocTimeLimitWhere = " and WCMChnlDoc.CrTime>=?";
			}
		}catch(Exception ex){
			
		}

	
		StringBuffer viewIdList = new StringBuffer(aViewIds.length * 8);
		for(int i=0; i<aViewIds.length; i++){
			if(i > 0){
				viewIdList.append(',');
			}
			viewIdList.append(aViewIds[i]);
		}
		// The class sub-query contains no placeholders here, because the view ids are inlined and
		// no value is bound for it below.
		String sClassWhere = "select 1 from XWCMClassInfoView where XWCMClassInfoView.ViewId in ("+viewIdList.toString()+")" + appendClassInfos(classInfos);

		
		// Placeholders appear in this order: DocStatus when not previewing, then the time bounds,
		// then the channel id or, when the channel is 0, the site id. The binding steps below
		// follow the same order.
		String sChnlDocWhere = "select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus" +(_context.isPreview()?">0":"=?") + sChnlDocTimeLimitWhere + 
			(_nChannelId > 0?" and WCMChnlDoc.ChnlId=?":" and exists(select 1 from WCMChannel where WCMChannel.SiteId=? and WCMChnlDoc.ChnlId=WCMChannel.ChannelId)");


		
		String sGetMetaViewDatasWhere = "exists(" + sChnlDocWhere + " and " + sTableName + ".MetaDataId=WCMChnlDoc.DocId)" + 
										" and exists("+sClassWhere+" and "+sTableName+".MetaDataId = XWCMClassInfoView.MetaDataId)";


		// The Where attribute is appended as is, inside parentheses, and ANDed with the built
		// conditions.
		String sExtraWhere = _context.getAttribute("Where");
		if(!CMyString.isEmpty(sExtraWhere)){;
			sGetMetaViewDatasWhere += " and ("+sExtraWhere+")";
		}

		// Sorting defaults to MetaDataId desc when the tag gives no Order.
		String sOrderBy = _context.getAttribute("Order");
		if(CMyString.isEmpty(sOrderBy)){
			sOrderBy = "MetaDataId desc";
		}
		WCMFilter filter = new WCMFilter(view.getTrueTableName(),sGetMetaViewDatasWhere,sOrderBy);


		if(!_context.isPreview()){
			filter.addSearchValues(10);
		}
		// A length over 5 is used as the test that a time fragment was built; the bounds that were
		// set are bound in start, end order.
		if(sChnlDocTimeLimitWhere.length() > 5){
			if(dtStartTime != null){
				filter.addSearchValues(dtStartTime);
			}
			if(dtEndTime != null){
				filter.addSearchValues(dtEndTime);
			}
		}
		
		if(_nChannelId > 0){
			filter.addSearchValues(_nChannelId);
		}else{
			// The site comes from a positive SiteId attribute, or otherwise from the context root.
			int nSiteId = this.makeRootId(_context);
			filter.addSearchValues(nSiteId);
		}

		logger.debug( filter );
		
		
		MetaViewDatas viewdatas = new MetaViewDatas(view);

		String sSelectFields = getSelectFields(sTableName.toUpperCase(),"TRS_VIEWDATA",_context);
		viewdatas.setSelectFieldsOfMetaTable(sSelectFields);
		//先根据NUM/StartPos设置获取的最大记录数
		int nMaxNum = _context.getAttribute("NUM",-1);		
		if(nMaxNum == -1){
			nMaxNum = 300;
			_context.getTagItem().setAttribute("NUM",nMaxNum);
		}		
		int nStartPos = _context.getAttribute("StartPos", 0);		
		if(nStartPos > 0){
			nMaxNum += nStartPos;
		}		
		// The page size and buffer both equal NUM plus StartPos, so the whole fetch is held in one
		// page.
		viewdatas.setPageSize(nMaxNum);
		viewdatas.setMaxBufferSize(nMaxNum);


		int nPageSize = _context.getAttribute("PageSize",0);
		WCMFilter countFilter = null;
		// The count filter repeats the data WHERE without the time fragment. It copies every bound
		// value except CMyDateTime ones, in their original order, so the positions still match the
		// placeholders that remain.
		if(sChnlDocTimeLimitWhere.length() > 5 && nPageSize>0 && viewdatas.size()>nPageSize){
			countFilter = new WCMFilter();
			String sCountWhere = filter.getWhere();
			sCountWhere = CMyString.replaceStr(sCountWhere, sChnlDocTimeLimitWhere, "");
			countFilter.setWhere(sCountWhere);
			countFilter.setFrom(filter.getFrom());
			countFilter.addSearchValues(0);
			countFilter.getSearchValues().remove(0);
			List lSearchValues = filter.getSearchValues();
			int nSize = lSearchValues.size();
			for(int i=0;i<nSize;i++){
				Object oValue = lSearchValues.get(i);
				if(!(oValue instanceof CMyDateTime)){
					countFilter.getSearchValues().add(oValue);
				}
			}			
		}
		
		// A cached count is used only when no Where is given, since that count cannot reflect an
		// extra condition; a count of 0 returns the empty list without querying.
		if(CMyString.isEmpty(sExtraWhere)){
			int nDataCount = makeRecordCount(_context,_nChannelId);
			if(nDataCount >= 0){
				viewdatas.setRecCount(nDataCount);
				if(nDataCount == 0){
					return viewdatas;
				}
			}
		}
		viewdatas.open(filter,countFilter);
		return viewdatas;		
	}
	
	/**
	 * A null or empty set adds no class condition, so every row classified under the views
	 * qualifies.
	 */
	private String appendClassInfos(ClassInfos classInfos){
		return classInfos == null || classInfos.isEmpty()?"":
			" and " + IdFilterSqlUtil.makeAsString("XWCMClassInfoView.ClassInfoId",classInfos.getIdListAsString());
	}
	
	/**
	 * A positive SiteId attribute wins; anything else falls back to the publish context's root id.
	 */
	private static int makeRootId(PublishTagContext _context)throws WCMException{
		int nSiteId = _context.getAttribute("SiteId",0);
		if(nSiteId <= 0){
			nSiteId = _context.getRoot().getId();
		}		
		return nSiteId;
	}
	

	
	/**
	 * Returns -1 to mean the count is unknown and the query must count itself. That happens when
	 * MULT_CLASSINFO_IN_ONEFIELD is true, when the channel is 0 with IgnoreSite set, when there is
	 * no current classification, and when ContainsChildren is set on a classification that is not
	 * a leaf.
	 */
	private int makeRecordCount(PublishTagContext _context,int _nChannelId)throws WCMException{	

		boolean bMultClassInfoInOneField = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("MULT_CLASSINFO_IN_ONEFIELD","false"));
		if(bMultClassInfoInOneField){
			return -1;
		}
		
		if(_nChannelId == 0 && _context.getAttribute("IgnoreSite",false)){
			return -1;
		}
		
		String sKey = "IClassInfoCountCacheForPublish";
		// The cache is stored in the task context under this key, so the first tag of a publish
		// task creates it and later tags reuse it.
		IClassInfoCountCacheForPublish dataCacheMgr = (IClassInfoCountCacheForPublish)_context.getPageContext().getTaskContext().getCachObject(sKey);
		if(dataCacheMgr == null){
			dataCacheMgr = (IClassInfoCountCacheForPublish)DreamFactory.createObjectById(sKey);
			_context.getPageContext().getTaskContext().putInCache(sKey, dataCacheMgr);
		}
		
		// A cached count covers a single classification, so it is used only when the query cannot
		// span child classifications.
		if(m_oCurrClassInfo != null && (m_oCurrClassInfo.isLeaf() || !_context.getAttribute("ContainsChildren",false))){
			int nDataCount = 0;
			if(_nChannelId == 0){
				int nSiteId = this.makeRootId(_context);
				nDataCount = dataCacheMgr.getClassInfoDataCountOfSite(nSiteId, m_oCurrClassInfo.getId());
			}else{
				nDataCount = dataCacheMgr.getClassInfoDataCountOfChannel(_nChannelId, m_oCurrClassInfo.getId());
			}
			return nDataCount;
		}
		
		return -1;
	}
	
	/**
	 * Builds the data filter and the optional count filter through makeFilter, sizes the result by
	 * NUM and StartPos, and may skip the query using a cached count.
	 */
	private CMSBaseObjs queryViewDatas(PublishTagContext _context,int _nViewId,int _nChannelId)throws WCMException{
		MetaView view = MetaView.findById(_nViewId);
		if(view == null){
			throw new WCMException(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label1","指定的视图不存在！[视图Id=")+_nViewId+"]");
		}
		
		ClassInfos classInfos = this.makeClassInfos(_context);
		// Non-empty only when FilterByPage asks to narrow by the page's own classification.
		ClassInfos extraClassInfos = this.makeExtraFilterClassInfos(_context);//条件分类法
		WCMFilter[] pFilter = this.makeFilter(_context, view, _nChannelId, classInfos,extraClassInfos);

		MetaViewDatas viewdatas = new MetaViewDatas(view);
		String sSelectFields = getSelectFields(view.getTrueTableName().toUpperCase(),"TRS_VIEWDATA",_context);		
		viewdatas.setSelectFieldsOfMetaTable(sSelectFields);
		
		//先根据NUM/StartPos设置获取的最大记录数
		int nMaxNum = _context.getAttribute("NUM",-1);		
		if(nMaxNum == -1){
			nMaxNum = 300;
			_context.getTagItem().setAttribute("NUM",nMaxNum);
		}		
		int nStartPos = _context.getAttribute("StartPos", 0);		
		if(nStartPos > 0){
			nMaxNum += nStartPos;
		}		
		viewdatas.setPageSize(nMaxNum);
		viewdatas.setMaxBufferSize(nMaxNum);
		
		String sExtraWhere = _context.getAttribute("Where");
		// FilterByType, a page classification filter or a Where condition would each make the
		// cached count too high, so any of them disables the shortcut.
		if(CMyString.isEmpty(sExtraWhere) && extraClassInfos.isEmpty() && CMyString.isEmpty(_context.getAttribute("FilterByType"))){			
			int nDataCount = makeRecordCount(_context,_nChannelId);
			if(nDataCount >= 0){
				viewdatas.setRecCount(nDataCount);
				if(logger.isDebugEnabled()){
					logger.debug(":::::::::nDataCount:"+nDataCount);				
				}
				if(nDataCount == 0){
					return viewdatas;
				}
			}						
		}
		
		try{
			boolean debug = logger.isDebugEnabled();
			DebugTimer timer = null;
			if(debug){
				timer = new DebugTimer();
				timer.start();
			}
			if(logger.isDebugEnabled()){
				logger.debug("pFilter[0]:"+pFilter[0]);
				logger.debug("pFilter[1]:"+pFilter[1]);
			}
			// pFilter[1] is null when no time window was given, and then only the data filter is
			// passed.
			viewdatas.open(pFilter[0],pFilter[1]);
			if(debug && timer != null){
				timer.stop();
				logger.debug("Query Data of "+ m_oCurrClassInfo + "[ViewId="+_nViewId+"] use[" + timer.getTime()+"]ms");
			}
			return viewdatas;
		}catch(Exception ex){
			logger.error(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label2","获取数据失败！[size=")+viewdatas.size()+"][CurrClassInfo:"+m_oCurrClassInfo+"]\n[First Filter: "+pFilter[0]+"]\n[Second Filter: "+pFilter[1]+"]",ex);
			throw new WCMException(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label3","获取数据失败！[CurrClassInfo:")
								   +m_oCurrClassInfo+"]\n[First Filter: "+pFilter[0]+"]\n[Second Filter: "+pFilter[1]+"]",ex);
		}
	}
	 
	
	
	/**
	 * Starts from the page element: type 101 uses the element's own id, and type 694710472 uses
	 * its host's id when that host has type 101. A class folder host is first replaced by its own
	 * host. A non-zero ChannelId attribute overrides this, and All or a positive SiteId forces 0.
	 * For example, a host of id 12 with SiteId=3 yields 0.
	 */
	private int makeChannelId(PublishTagContext _context)throws WCMException{
		int nChannelId = 0;
		IPublishElement pageElement = _context.getPageElement();
		IPublishElement upperHost = _context.getUpperHost();
		if(upperHost instanceof PublishFolderClassImpl){
			upperHost = ((PublishFolderClassImpl)upperHost).getHost();
		}
		if(pageElement.getType() == 101){
			nChannelId = pageElement.getId();
		}else if(pageElement.getType() == 694710472
				&& upperHost.getType() == 101){
			nChannelId = upperHost.getId();
		}

		int nChannelIdOfTag = _context.getAttribute("ChannelId",0);
		if(nChannelIdOfTag != 0){
			nChannelId = nChannelIdOfTag;
		}
		
		if(_context.getAttribute("All", false) || _context.getAttribute("SiteId", 0) > 0){
			nChannelId = 0;
		}

		// The current folder is set only for a positive id, so with a result of 0 it keeps its
		// previous value.
		if(nChannelId > 0){
			m_oCurrFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(Channel.findById(nChannelId));
		}
		return nChannelId;
	}

	/**
	 * Returns an empty set when there is no current classification, and that single classification
	 * when ContainsChildren is off. With ContainsChildren on it returns the subtree, following the
	 * leaf-only setting.
	 */
	private ClassInfos makeClassInfos(PublishTagContext _context)throws WCMException{
		ClassInfos classInfos = new ClassInfos(null);

		if(m_oCurrClassInfo == null){
			return classInfos;
		}
		
		if(!_context.getAttribute("ContainsChildren",false)){
			classInfos.addElement(m_oCurrClassInfo);
			return classInfos;
		}

		boolean bOnlyLeaf = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CLASS_DOCUMENTS_ONLY_LEAF", "true"));
		if(!bOnlyLeaf){
			classInfos.addElement(m_oCurrClassInfo);
		}
		makeAllChildren(m_oCurrClassInfo,classInfos,bOnlyLeaf);
		return classInfos;
	}
	
	/**
	 * Gives a second classification condition, built from the page's own classification. Rows must
	 * then match both the current and the page classification. The set stays empty when the page
	 * is not a classification, when FilterByPage is off, or when the page's classification is the
	 * current one.
	 */
	private ClassInfos makeExtraFilterClassInfos(PublishTagContext _context)throws WCMException{
		ClassInfos classInfos = new ClassInfos(null);

		if(!(_context.getPageElement().getSubstance() instanceof ClassInfo)){
			return classInfos;
		}		
		if(!_context.getAttribute("FilterByPage",false)){
			return classInfos;
		}
		ClassInfo pageClassInfo = (ClassInfo)_context.getPageElement().getSubstance();
		if(m_oCurrClassInfo != null && pageClassInfo.getId() == m_oCurrClassInfo.getId()){
			return classInfos;
		}
		
		if(!_context.getAttribute("ContainsChildren",false)){
			classInfos.addElement(pageClassInfo);
			return classInfos;
		}

		boolean bOnlyLeaf = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CLASS_DOCUMENTS_ONLY_LEAF", "true"));
		if(!bOnlyLeaf){
			classInfos.addElement(pageClassInfo);
		}
		makeAllChildren(pageClassInfo,classInfos,bOnlyLeaf);
		return classInfos;
	}
	
	/**
	 * Returns the data filter and either a count filter or null. Values are bound in the order
	 * their placeholders appear. That order is DocStatus, the time bounds, the channel id, the
	 * site id, the view id for the class sub-query and the view id for the extra class sub-query,
	 * each present only when its condition applies.
	 */
	private WCMFilter[] makeFilter(PublishTagContext _context,MetaView _view,int _nChannelId,ClassInfos _classInfos,ClassInfos _extraClassInfos)throws WCMException{
		String sTableName = _view.getTrueTableName();
		
		String sChnlDocTimeLimitWhere = "";
		
		int nPublishDay = _context.getAttribute("QUERYDAY", -1);
		int nTimeRange = _context.getAttribute("TimeRange", -1);
		CMyDateTime dtStartTime = null,dtEndTime=null;
		try{
			if(nPublishDay >= 0){
				String sDate = CMyDateTime.now().dateAdd(3, -nPublishDay).toString("yyyy-MM-dd");
				dtEndTime = new CMyDateTime();
				dtEndTime.setDateTimeWithString(sDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
				dtStartTime = new CMyDateTime();
				dtStartTime.setDateTimeWithString(sDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
				sChnlDocTimeLimitWhere = " and (WCMChnlDoc.CrTime>=? and WCMChnlDoc.CrTime<=?)";
			}else if(nTimeRange >= 0){
				dtStartTime = CMyDateTime.now().dateAdd(3, -nTimeRange);
				sChnlDocTimeLimitWhere = " and WCMChnlDoc.CrTime>=?";
			}
		}catch(Exception ex){
			
		}
		// Read as ignoreSite; when true and the channel is 0, no site condition is added and no
		// site value is bound.
		boolean bIgnoreSite = _context.getAttribute("ignoreSite",false);
		
		String sClassWhere = "select 1 from XWCMClassInfoView where XWCMClassInfoView.ViewId=?" + 
								appendClassInfos(_classInfos);
		
		String sExtraClassWhere = null;
		if(!_extraClassInfos.isEmpty()){
			sExtraClassWhere = "select 1 from XWCMClassInfoView where XWCMClassInfoView.ViewId=?"+appendClassInfos(_extraClassInfos);
		}
		
		String sChnlDocWhere = "select 1 from WCMChnlDoc where WCMChnlDoc.DocStatus" 
			+ (_context.isPreview()?">0":"=?") 
			+ sChnlDocTimeLimitWhere 
			+ (_nChannelId==0?" and WCMCHNLDOC.CHNLID>=1 and WCMCHNLDOC.DOCCHANNEL>=1"
				:" and WCMChnlDoc.ChnlId=?")
			+(_nChannelId <= 0 && !bIgnoreSite?" and exists(select 1 from WCMChannel where WCMChannel.SiteId=? and WCMChnlDoc.ChnlId=WCMChannel.ChannelId)":"");

		String sGetMetaViewDatasWhere = "exists("+ sChnlDocWhere + " and " + sTableName + ".MetaDataId=WCMChnlDoc.DocId)";
		
		sGetMetaViewDatasWhere += " and exists("+sClassWhere+" and "+sTableName+".MetaDataId=XWCMClassInfoView.MetaDataId)";
		if(sExtraClassWhere != null){
			sGetMetaViewDatasWhere += " and exists("+sExtraClassWhere+" and "+sTableName+".MetaDataId=XWCMClassInfoView.MetaDataId)";
		}
		
		String sExtraWhere = _context.getAttribute("Where");
		if(!CMyString.isEmpty(sExtraWhere)){;
			sGetMetaViewDatasWhere += " and ("+sExtraWhere+")";
		}

		String sOrderBy = _context.getAttribute("Order");
		if(CMyString.isEmpty(sOrderBy)){
			sOrderBy = "MetaDataId desc";
		}
		
		// The table comes from the view, and the WHERE consists of EXISTS sub-queries on that
		// table's MetaDataId.
		WCMFilter filter = new WCMFilter(_view.getTrueTableName(),sGetMetaViewDatasWhere,sOrderBy);
		if(!_context.isPreview()){
			filter.addSearchValues(10);
		}
		if(sChnlDocTimeLimitWhere.length() > 5){
			if(dtStartTime != null){
				filter.addSearchValues(dtStartTime);				
			}
			if(dtEndTime != null){
				filter.addSearchValues(dtEndTime);				
			}
		}
		if(_nChannelId > 0){
			filter.addSearchValues(_nChannelId);
		}
		// Binds the site for the site sub-query that is added only when the channel is 0 and
		// ignoreSite is off.
		if(!bIgnoreSite && _nChannelId==0){
			if(_nChannelId != 0){
				filter.addSearchValues(Channel.findById(_nChannelId).getSiteId());
			}else{
				filter.addSearchValues(this.makeRootId(_context));				
			}
		}
		// The view id binds the ViewId placeholder of the class sub-query. It comes after the
		// channel and document values because that sub-query follows them in the WHERE.
		filter.addSearchValues(_view.getId());
		if(sExtraClassWhere != null){
			filter.addSearchValues(_view.getId());
		}

		// The isdebug tag attribute turns on this dump at info level without enabling debug
		// logging.
		if(_context.getAttribute("isdebug",false) || logger.isDebugEnabled()){
			logger.info("debug filter: \n"+filter);			
		}
		
		WCMFilter countFilter = null;
		// Unlike the ViewIds path, a count filter is built whenever a time window exists, with no
		// PageSize condition.
		if(sChnlDocTimeLimitWhere.length() > 5){
			countFilter = new WCMFilter();
			String sCountWhere = filter.getWhere();
			sCountWhere = CMyString.replaceStr(sCountWhere, sChnlDocTimeLimitWhere, "");
			countFilter.setWhere(sCountWhere);
			countFilter.setFrom(filter.getFrom());
			countFilter.addSearchValues(0);
			countFilter.getSearchValues().remove(0);
			List lSearchValues = filter.getSearchValues();
			int nSize = lSearchValues.size();
			for(int i=0;i<nSize;i++){
				Object oValue = lSearchValues.get(i);
				if(!(oValue instanceof CMyDateTime)){
					countFilter.getSearchValues().add(oValue);
				}
			}			
		}
		return new WCMFilter[]{filter,countFilter};
	}
	
	/**
	 * Called before parsing to refresh the current classification; it always returns true.
	 */
	@Override
	protected boolean isValidate(PublishTagContext _context) throws WCMException {
		makeCurrClassInfo(_context);
		return true;
	}
	
	/**
	 * Sources in priority order: a positive ClassInfoId attribute, which throws when not found,
	 * then a class folder upper host, then a page element of type 694710472. When none applies the
	 * field is reset to null, so no value from an earlier tag survives.
	 */
	private void makeCurrClassInfo(PublishTagContext _context)throws WCMException{
		ClassInfo classInfo = null;
		int nClassInfoId = 0;
		IPublishElement pageElement = _context.getPageElement();
		IPublishElement upperHost = _context.getUpperHost();

		int nClassInfoIdOfTag = _context.getAttribute("ClassInfoId",0);
		if(nClassInfoIdOfTag > 0){
			nClassInfoId = nClassInfoIdOfTag;
			classInfo = (ClassInfo)ClassInfo.findById(nClassInfoId);
			if(classInfo == null){
				throw new WCMException(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label4","指定的分类法不存在！[ID=")+nClassInfoId+"]");
			}
		}else if(upperHost instanceof PublishFolderClassImpl){
			nClassInfoId = upperHost.getId();
			classInfo = (ClassInfo)upperHost.getSubstance();
		}else if(pageElement.getType() == 694710472){
			nClassInfoId = pageElement.getId();
			classInfo = (ClassInfo)pageElement.getSubstance();
		}
		m_oCurrClassInfo = classInfo;
	}
	
	
	/**
	 * The select string is cached on the tag item as an extra attribute under TABLE.SELECT. The
	 * check is repeated inside the lock on the tag item, so only the first thread to take the lock
	 * builds and stores the string.
	 */
	protected String getSelectFields(String _sTableName,String _sElementTagName,PublishTagContext _tagContext){
		String sKey = (_sTableName+".SELECT").toUpperCase();
		String sSelectFields = _tagContext.getTagItem().getExtraAttributeValue(sKey);

		if(sSelectFields == null){
			synchronized(_tagContext.getTagItem()){
				sSelectFields = _tagContext.getTagItem().getExtraAttributeValue(sKey);
				if(sSelectFields == null){
					sSelectFields = makeSelectFields(_sTableName,_sElementTagName,_tagContext);
					_tagContext.getTagItem().setExtraAttribute(sKey,sSelectFields);
				}
			}
		}
		return sSelectFields;
	}
	
	/**
	 * Joins the default columns with commas, then appends each field the tag asks for that is not
	 * already a default. For a view table asking for TITLE this gives
	 * MetaDataId,ChannelId,CRTIME,TITLE. The default check uses exact string equality.
	 */
	private String makeSelectFields(String _sTableName,String _sTagName,PublishTagContext _tagContext){
		ArrayList arDefaultFields = null;
		if(_sTableName.equalsIgnoreCase("WCMDOCUMENT")){
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
		}else{
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_METADATA;
		}
		
		String sSelectFields = (String)arDefaultFields.get(0);
		int nSize = arDefaultFields.size();
		for(int i=1;i<nSize; i++){
			sSelectFields += ","+arDefaultFields.get(i);
		}


		ArrayList listChildFields = TagParseHelper.makeSelectFields(_tagContext.getTagItem(),_sTagName);
		DBManager dbMgr = DBManager.getDBManager();
		int nSize1 = listChildFields.size();
		for(int i=0; i<nSize1; i++){
			String sFieldName = (String)listChildFields.get(i);
			if(arDefaultFields.indexOf(sFieldName) < 0){
				try{
					// A field the table does not have is reported as a warning and skipped.
					if(dbMgr.getFieldInfo(_sTableName,sFieldName) == null){
						_tagContext.addWarning(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label5","TRS_DOCUMENT置标指定的Field[")
								+sFieldName+I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label6","]在WCMDocument表中不存在！"));
						continue;
					}
				}catch(WCMException ex){
					ex.printStackTrace();
					try{
						_tagContext.addWarning(I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label7","获取指定的Field[")
								+sFieldName+I18NMessage.get(WCMTagParserClassDocuments.class,"WCMTagParserClassDocuments.label8","]从WCMDocument表中发生异常！")
								+CMyException.getStackTraceText(ex));							
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				sSelectFields += ","+sFieldName;				
			}
		}
		return sSelectFields;
	}

	/**
	 * Must be called before analyzeQuotes, which reads only this stored item.
	 */
	@Override
	public void setTagItem(TagItem _item) {
		m_oTagItem = _item;
	}

	/**
	 * 分析引用的节点
	 * 对于分类法来说,需要对使用的各个视图绑定的元数据定义的各个频道进行分析
	 */
	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		// Explicit triggerChannelIds take priority, then the ChannelId attribute; either one
		// returns quotes for those channels without using the view.
		String sChannelIds = m_oTagItem.getAttributeTrim("triggerChannelIds");
		if (CMyString.isEmpty(sChannelIds))
			sChannelIds = m_oTagItem.getAttribute("ChannelId");

		if (!CMyString.isEmpty(sChannelIds)) {
			Channels oChannels = Channels.findByIds(null, sChannelIds);
			return makeQuotes(oChannels);
		}

		int nViewId = 0;
		try{
			// A missing or non-numeric ViewId leaves 0, and the method then returns null.
			nViewId = Integer.parseInt(m_oTagItem.getAttribute("ViewId"));
		}catch(Exception ex){
			
		}
		
		if(nViewId == 0){
			return null;
		}
		
		StringBuffer sql = new StringBuffer(128);
		sql.append("exists(");
		sql.append("select XWCMMetaViewEmployer.ChannelId");
		sql.append(" from XWCMMetaViewEmployer");
		sql.append(" where XWCMMetaViewEmployer.ViewId=? ");
		sql.append("and XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId");
		sql.append(")");
		
		WCMFilter filter = new WCMFilter("WCMCHANNEL", "", "");
		filter.setWhere(sql.toString());	
		filter.addSearchValues(nViewId);	
		// Channels whose view employer record names this view are loaded as the system user.
		Channels channels = new Channels(User.getSystem());
		channels.open(filter);
		if(channels.isEmpty()){
			return null;
		}
		
		return makeQuotes(channels);
	}

	/**
	 * The array length is the channel count; a null channel leaves a null slot at its index. Every
	 * quote gets type 1 and the channel's type and id.
	 */
	private TemplateQuote[] makeQuotes(Channels oChannels)throws WCMException{
		TemplateQuote[] pTemplateQuote = new TemplateQuote[oChannels.size()];
		Channel oChannel = null;
		int nSize = oChannels.size();
		for (int i = 0; i < nSize; i++) {
			oChannel = (Channel)oChannels.getAt(i);
			if (oChannel != null) {
				TemplateQuote aQuote = new TemplateQuote();
				aQuote.setQuoteType(1);
				aQuote.setQuotedFolder(oChannel.getWCMType(),
						oChannel.getId(), -1);
				pTemplateQuote[i] = aQuote;
			}
		}
		return pTemplateQuote;
	}
	
}
