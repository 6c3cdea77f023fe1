/*
 * Lists published documents, newest first by default, for a template tag, and stores the total
 * match count in the page context as TOTAL_COUNT. Tag attributes pick the channel source: SITEID
 * or SITENAME select a site, PARENTCHANNELID walks child channels, and otherwise FromChannelIds or
 * the current folder is used. The chosen IDs are kept in the instance fields
 * m_sQuoteConteteChannelIds and m_oQuoteContentChannels, or in m_nSiteId and m_zQuerySiteDocs for
 * a whole-site query, and every later step reads them. getPublishedContentsInCurrentFolder builds
 * the filter, time window and MODAL list, queryRollDocuments runs a hand-built SQL over
 * WCMCHNLDOC, and spliceWhere supplies the WHERE text that both the row query and the count use.
 * Bind values must follow spliceWhere's placeholder order: the site ID alone, or the channel
 * values from getChnlBindValues.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Reuses the inherited tag item (m_tagItem), current folder (m_oCurrFolder) and bean info, and
 * replaces how the document list is fetched.
 */
public class WCMTagParserRollDocuments extends WCMTagParserDocuments
{
	public WCMTagParserRollDocuments()
	{
		// Clears the inherited m_bForceSetCurrFolderOfContent flag; when MODAL contains 3,
		// queryRollDocuments sets each content's folder from the row's ChnlId itself.
		m_bForceSetCurrFolderOfContent = false;
	}

	/**
	 * Channel objects loaded from m_sQuoteConteteChannelIds; null until first loaded, and
	 * analyzeQuotes builds one quote per entry.
	 */
	protected Channels m_oQuoteContentChannels = null;
	/**
	 * Comma-separated channel IDs whose documents are listed; filled from FromChannelIds, the
	 * child-channel walk, the site's channels, or the current folder's ID.
	 */
	protected String m_sQuoteConteteChannelIds = null;
	/**
	 * Site ID for the siteid subquery; set only by initSiteChnls0 when CHILDLEVEL is outside the
	 * collected range.
	 */
	private int m_nSiteId = 0;
	/**
	 * Set together with m_nSiteId; while both are active, spliceWhere emits the site subquery and
	 * a single bind value replaces the channel list.
	 */
	private boolean m_zQuerySiteDocs = false;
	/**
	 * Calls super.getBeanInfo() before renaming s_TagBeanInfo and appending this tag's attributes,
	 * so the inherited setup runs first.
	 */
	public TagBeanInfo getBeanInfo()
	{
		super.getBeanInfo();

		TagBeanAttrInfo oAttrInfo;

		s_TagBeanInfo.setName("TRS_ROLLDOCUMENTS");
		
		s_TagBeanInfo.setDesc("TRS_ROLLDOCUMENTS");
		
		s_TagBeanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
		
		oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("FROMCHANNELIDS");
        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(oAttrInfo);
        
        // Only TRUE, in any case, makes analyzeQuotes return quotes; the default false makes it
        // return null.
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("AUTOTRIGGER");
        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
        oAttrInfo.setEnumValue(new String[]{"true", "false"});
        oAttrInfo.setDefaultValue("false");
        s_TagBeanInfo.addAttrInfo(oAttrInfo);

        // A value of 0 or more selects one calendar date, from 00:00:00 to 23:59:59, moved back
        // from now through dateAdd; the default -1 switches to TIMERANGE.
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("QUERYDAY");
        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        oAttrInfo.setDefaultValue("-1");
        s_TagBeanInfo.addAttrInfo(oAttrInfo);
        
        // Read only when QUERYDAY is negative: the lower CrTime bound is now moved back by this
        // amount through dateAdd, with no upper bound.
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("TIMERANGE");
        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        oAttrInfo.setDefaultValue("1");
        s_TagBeanInfo.addAttrInfo(oAttrInfo);
        
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("SELECT");
        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);        
        s_TagBeanInfo.addAttrInfo(oAttrInfo); 
        
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("WHERE");
        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);        
        s_TagBeanInfo.addAttrInfo(oAttrInfo);
        
        oAttrInfo = new TagBeanAttrInfo();
        oAttrInfo.setName("FROM");
        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);        
        s_TagBeanInfo.addAttrInfo(oAttrInfo);
                
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("ORDERBY");
		oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);

		//用来获取指定建立类型的文档集合
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("MODAL");
		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label1",
				"文档的引用类型,以字符','分隔的字符串"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);
		
		// A positive SITEID or a non-empty SITENAME turns on the site path; SITENAME is looked up
		// only when SITEID is not positive, so SITEID wins when both are set.
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("SITEID");

		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label2",
		"获取指定站点(ID)的文档"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);
		
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("SITENAME");

		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label3",
		"获取指定站点(名称)的文档"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);
		
		// A numeric value is used as a channel ID; any other text, including a number with
		// surrounding spaces, goes to findIdAppointedFolder as a keyword or channel name.
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("PARENTCHANNELID");

		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label4",
		"获取指定父频道下的子频道文档集合,与CHILDLEVEL一起作用"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);
		
		// The child path defaults this to 0, meaning direct children only; the site path defaults
		// to -1, and for a site any value below 0 or at MAX_SITE_LEVEL or above queries the whole
		// site.
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("CHILDLEVEL");

		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label5",
		"获取几级的子频道"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(oAttrInfo);
		
		//获取为指定类型的子频道的时候使用
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("CHNLTYPE");
		oAttrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label6",
		"栏目/频道类型"));
		oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		oAttrInfo.setDefaultValue("0");
		s_TagBeanInfo.addAttrInfo(oAttrInfo);

		// When true, the parent channel's ID is appended after the collected child IDs.
		oAttrInfo = new TagBeanAttrInfo();
		oAttrInfo.setName("INCLUDEPARENT");
		oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		oAttrInfo.setEnumValue(new String[]{"true", "false"});
		oAttrInfo.setDefaultValue("false");
		s_TagBeanInfo.addAttrInfo(oAttrInfo);

		return s_TagBeanInfo;
	}

	/**
	 * The channel lookup runs before the AUTOTRIGGER check, so the fields are filled either way;
	 * null comes back when the attribute is still a variable, no channel is found, or AUTOTRIGGER
	 * is not true.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException
	{
		if (!initQuoteContentChannels(null))
			return null;

		if (!"TRUE".equalsIgnoreCase(m_tagItem.getAttribute("AUTOTRIGGER")))
			return null;

		TemplateQuote aTemplateQuotes[] = null;
		aTemplateQuotes = new TemplateQuote[m_oQuoteContentChannels.size()];

		int n = m_oQuoteContentChannels.size();
		for (int i = 0; i < n; i++)
		{
			Channel channel = (Channel) m_oQuoteContentChannels.getAt(i);
			// A null entry in the channel list leaves a null slot at the same index of the
			// returned array.
			if (channel != null)
			{
				TemplateQuote quote = new TemplateQuote();
				quote.setQuoteType(1);
				quote.setQuotedFolder(channel.getWCMType(), channel.getId(), -1);
				aTemplateQuotes[i] = quote;
			}
		}
		return aTemplateQuotes;
	}
	/**
	 * m_sQuoteConteteChannelIds 和 m_oQuoteContentChannels只需构建一次，构建完后会保存在实例变量中
	 * @param context
	 * @return 是否有可用的引用频道
	 * @throws WCMException
	 */
	private boolean initQuoteContentChannels(PublishTagContext context) throws WCMException
	{
		// On this path, getPublishedContentsInCurrentFolder has already run initChildChnls, so
		// true is returned without loading channels.
		if(context != null && isQueryChildDocs(context))
			return true;
		// The ID string is read only while it is null, so later calls keep the value set first,
		// including one set by the site or child walk.
		if (m_sQuoteConteteChannelIds == null)
		{
			if(context != null){
				m_sQuoteConteteChannelIds = context.getAttribute("FromChannelIds");
			}
			else{
				m_sQuoteConteteChannelIds = m_tagItem.getAttribute("FromChannelIds");
				// When TagItem.isVariableParameter accepts the raw attribute, false is returned
				// and nothing is loaded.
				if (TagItem.isVariableParameter(m_sQuoteConteteChannelIds))
					return false;
			}
		}
		if (m_oQuoteContentChannels == null){
			// Loaded as the system user and cached; a later change to the ID string does not
			// reload the list unless another method assigns it again.
			m_oQuoteContentChannels = Channels.findByIds(User.getSystem(),m_sQuoteConteteChannelIds);
		}
		if (m_oQuoteContentChannels ==null || m_oQuoteContentChannels.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * The site path takes precedence over PARENTCHANNELID; both paths end in
	 * getPublishedContentsInCurrentFolder, which runs the same check again.
	 */
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext context, WCMFilter filter)
		throws WCMException
	{
		if (isQuerySiteDocs(context))
		{
			initSiteChnls(context);
		}
		else
		{
			if (isQueryChildDocs(context))
				initChildChnls(context);
		}
		return getPublishedContentsInCurrentFolder(context, filter);
	}

	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext context, WCMFilter filter) throws WCMException
	{
		if (isQuerySiteDocs(context))
			initSiteChnls(context);
		else if (isQueryChildDocs(context))
			initChildChnls(context);
		// The current folder is used only when no channel list is available and neither a site ID
		// nor site mode is set; with no current folder, null is returned.
		if (!initQuoteContentChannels(context) && m_nSiteId <= 0 && !m_zQuerySiteDocs) {
			// >>特殊处理：如果没有取文档的频道ID集合，默认使用当前栏目ID
			if (m_oCurrFolder == null){
				return null;
			}				
			m_sQuoteConteteChannelIds=String.valueOf(m_oCurrFolder.getId());
			m_oQuoteContentChannels = Channels.findByIds(null, m_sQuoteConteteChannelIds);
		}		
		// Outside site mode, an empty ID string returns null, so neither the document query nor
		// the count runs.
		if (!m_zQuerySiteDocs
				&& (m_sQuoteConteteChannelIds == null || m_sQuoteConteteChannelIds
						.length() == 0))
		{
			return null;
		}
		
		WCMFilter oFilter = new WCMFilter();
		oFilter.mergeWith(filter);
		// NUM caps the listed rows, 20 by default; queryRollDocuments turns a cap of 0 or less
		// into 200.
		oFilter.setMaxRowNumber(context.getAttribute("NUM", 20));
		String sOrder = context.getAttributeTrim("ORDER");
		if (sOrder == null || sOrder.length() == 0)
			sOrder = "CrTime Desc";
		oFilter.setOrder(sOrder);
		// Example: QUERYDAY=0 gives today's date from 00:00:00 to 23:59:59 as now and end; with
		// the default -1 only now is set, and end stays null, which makes spliceWhere write just a
		// lower bound.
		int nQueryDay = context.getAttribute("QUERYDAY", -1);
		int nTimeRange = context.getAttribute("TimeRange", 1);
		CMyDateTime now = null;
		CMyDateTime end = null;
		try
		{
			if (nQueryDay >= 0)
			{
				String today = CMyDateTime.now().dateAdd(3,
						-nQueryDay).toString("yyyy-MM-dd");
				end = new CMyDateTime();
				end.setDateTimeWithString(today + " 23:59:59",
						"yyyy-MM-dd HH:mm:ss");
				now = new CMyDateTime();
				now.setDateTimeWithString(today + " 00:00:00",
						"yyyy-MM-dd HH:mm:ss");
			}
			else
			{
				now = CMyDateTime.now().dateAdd(3, -nTimeRange);
			}
		}
		catch (Exception e)
		{
			// 日期计算失败时使用当前时间
			now = CMyDateTime.now();
		}
		// MODAL属性用来获取指定建立类型的文档集合
		String modal = context.getAttribute("MODAL");
		// spliceWhere writes this text straight into the SQL, and normalizeModal lets only
		// comma-joined integers through, for example " 1, 3 " becomes "1,3".
		if (CMyString.isEmpty(modal))
			modal = "1";
		modal = normalizeModal(modal);
		DebugTimer dt = new DebugTimer();
		dt.start();
		// The timer started just above covers both this query and the count below, so the
		// slow-parse warning measures them together.
		IPublishElements elements = queryRollDocuments(oFilter, now, end, modal);
		// A WHERE from the caller's filter that names WCMDOCUMENT columns is joined here the way
		// it is in queryRollDocuments.
		WCMFilter recordFilter = new WCMFilter(
				"WCMCHNLDOC", spliceWhere(now,end, modal), "");
		recordFilter.mergeWith(filter);
		if(filter.getWhere() != null && filter.getWhere().toUpperCase().indexOf("WCMDOCUMENT") != -1){
			recordFilter.mergeWith(new WCMFilter("WCMDOCUMENT", "WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID", ""));
		}
		recordFilter.setSelect("DOCID");
		int pos = 0;
		int[] arr = null;
		// Bind values are added from index 0 in spliceWhere's placeholder order: the site ID alone
		// in site mode, otherwise every channel value.
		if(!m_zQuerySiteDocs || m_nSiteId <= 0){
			arr = getChnlBindValues();
		}
		if(m_zQuerySiteDocs && m_nSiteId > 0){
			recordFilter.addSearchValues(pos++, m_nSiteId);//只需添加第一个查询参数
		}
		else if(arr != null){
			for (int i=0,n=arr.length; i<n; i++,pos++){
				recordFilter.addSearchValues(pos, arr[i]);
			}
		}
		long total = DBManager.getDBManager().sqlExecuteCountQuery(recordFilter);
		context.getPageContext().setExtraAttribute("TOTAL_COUNT", String.valueOf(total));
		dt.stop();
		// Above TIME_EXEC_WARN milliseconds, the template, its root site and the tag item are
		// logged as warnings.
		if(dt.getTime() > TIME_EXEC_WARN){
			logger.warn("========Template Info=========");
			logger.warn(context.getPageContext().getTemplate());
			IPublishFolder aSite = context.getPageContext().getTemplate().getRoot();
			if(aSite != null){
				logger.warn("========Template Site=========");
				logger.warn(aSite.getInfo());
			}
			logger.warn("========TagItem Info=========");
			logger.warn(context.getTagItem());
			logger.warn("========Parse use [" + dt.getTime() + "]ms=========");
		}
		return elements;
	}

	/**
	 * Builds the SQL from the select list, an optional WCMDOCUMENT table, the spliceWhere text,
	 * the filter's own WHERE in parentheses, and the order, then binds and runs it. Rows become
	 * Document elements; when MODAL contains 3, each element also gets its folder from the row's
	 * ChnlId.
	 */
	private IPublishElements queryRollDocuments(WCMFilter filter,
			CMyDateTime timeFrom, CMyDateTime timeTo, String modal)
			throws WCMException
	{
		DebugTimer dt = new DebugTimer();
		dt.start();
		DBManager manager = DBManager.getDBManager();
		StringBuffer sqlBuffer = new StringBuffer(200);
		sqlBuffer.append("select");
		//修正Oracle的执行计划的问题
		if(manager.getDBTypeAsInt() == 1){
			sqlBuffer.append(" /*+ index (WCMCHNLDOC IX_WCMCHNLDOC_CHNL )*/ ");
		}
		// Set when the MODAL string contains the character 3 anywhere; only then are Modal and
		// ChnlId selected as columns 2 and 3.
		boolean zForceChnlId = modal.indexOf("3")>=0;
		if (zForceChnlId) {
			sqlBuffer.append(" WCMCHNLDOC.DOCID,WCMCHNLDOC.Modal,WCMCHNLDOC.ChnlId");
		} else {
			sqlBuffer.append(" WCMCHNLDOC.DOCID");
		}
		sqlBuffer.append(" from WCMCHNLDOC");
		// The one caller in this class always sets an order, so this default applies only to
		// filters without one.
		String order = filter.getOrder();
		if(CMyString.isEmpty(order)){
			order = "WCMCHNLDOC.CrTime Desc";
		}
		// WCMDOCUMENT is listed in FROM when the order or the WHERE names it; the join condition
		// is appended after the WHERE.
		if(order.toUpperCase().indexOf("WCMDOCUMENT.") != -1
				|| (filter.getWhere() != null && filter.getWhere().toUpperCase().indexOf("WCMDOCUMENT") != -1)){
			sqlBuffer.append(" ,WCMDOCUMENT");
		}
		sqlBuffer.append(" where ");
		sqlBuffer.append(spliceWhere(timeFrom, timeTo, modal));
		int[] arr = null;
		if(!m_zQuerySiteDocs || m_nSiteId <= 0){
			arr = getChnlBindValues();
		}
		if (filter.getWhere() != null && filter.getWhere().trim().length() >0){
			sqlBuffer.append(" and (");
			sqlBuffer.append(filter.getWhere());
			sqlBuffer.append(")");
		}
		// Checked on the assembled text, so the join condition follows whenever WCMDOCUMENT was
		// added to FROM or appears in the WHERE.
		if(sqlBuffer.toString().toUpperCase().indexOf("WCMDOCUMENT") != -1){
			sqlBuffer.append(" and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
		}
		sqlBuffer.append(" order by ").append(order);
		if (logger.isDebugEnabled()){
			logger.debug("=============query SQL of rolldocuments====================");
			logger.debug(sqlBuffer);
		}
		Documents docs = new Documents(null);
		docs.setFilter(filter);
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int chnlIndexes[],docIds=0; //存放对应的那一个频道
		// The row cap sizes chnlIndexes and is passed to setMaxRows, so the result set stops at
		// the cap and docIds stays within the array.
		int maxRowNum = filter.getMaxRowNumber();
		if(maxRowNum <= 0)
			maxRowNum = 200;
		chnlIndexes = new int[maxRowNum];
		try {
			conn = manager.getConnection();
			ps = conn.prepareStatement(sqlBuffer.toString());
			if (maxRowNum >0)
				ps.setMaxRows(maxRowNum);
			// JDBC parameters start at 1, in the same order as spliceWhere's placeholders.
			int pos = 1;
			if(m_zQuerySiteDocs && m_nSiteId > 0){
				if(logger.isDebugEnabled())
					logger.debug("=============query param" + pos + "=" + m_nSiteId+ " of rolldocuments====================");
				ps.setInt(pos++, m_nSiteId);	
			}
			else if(arr != null){
				boolean zIsDebug = logger.isDebugEnabled();
				for (int i=0,n=arr.length; i<n; i++, pos++){
					if(zIsDebug)
						logger.debug("=============query param" + pos + "=" + arr[i] + " of rolldocuments====================");
					ps.setInt(pos, arr[i]);
				}
			}
			rs = ps.executeQuery();
			// The channel ID of result row i is stored at chnlIndexes[i]; rows whose Modal is not
			// 3 keep 0, which the folder loop skips.
			while (rs.next()) {
				docs.addElement(rs.getInt(1));
				if (zForceChnlId && rs.getInt(2)==3) {//只适合于来源为频道的文档
					chnlIndexes[docIds] = rs.getInt(3);
				}
				docIds++;
			}
		} catch (SQLException ex) {
			// SQL errors are rethrown with code 40 and other errors with code 0, both carrying the
			// full SQL text.
			throw new WCMException(
					40,
					"查询数据失败，SQL语句可能不对？："+"SQL="+sqlBuffer.toString(),ex);
		} catch (Exception e) {
			throw new WCMException(0,
					"查询数据失败，数据有问题？："+"SQL="+sqlBuffer.toString(),e);
		} finally {
			// Close errors are ignored, and the connection is returned through freeConnection
			// whether or not the query failed.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e1) {
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
				}
			if (conn != null)
				manager.freeConnection(conn);
		}
		dt.stop();
		// A fixed 1000 ms threshold, separate from TIME_EXEC_WARN, logs slow SQL here together
		// with its lower time bound.
		if(dt.getTime() > 1000){
			logger.warn("excute SQL["+sqlBuffer+"] use["+dt.getTime()+"] ms!");
			logger.warn("CrTime>="+timeFrom);			
		}
		// Without MODAL 3 the whole list is wrapped in one call and no folder is set.
		if (!zForceChnlId) {
			return PublishElementFactory.makeElementsFrom(docs);
		}
		PublishElementsListImpl rollDocs = new PublishElementsListImpl();
		int len = docs.size();
		for (int i = 0; i < len; i++) {
			Document doc = (Document) docs.getAt(i);
			if (doc == null)
				continue;
			IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(doc);
			// A failing add is logged and the loop continues with the folder step.
			try {
				rollDocs.add(content);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				logger.error("Exception to add roll document", e);
			}
			// chnlIndexes is indexed by position in docs, which follows the order the rows were
			// read in.
			int chnlId = chnlIndexes[i];
			if (chnlId <= 0)
				continue; // 没频道信息

			// When Channel.findById returns null, the content keeps its existing folder.
			Channel chnl = Channel.findById(chnlId);
			if (chnl != null){
				IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(chnl);
				content.setFolder(folder);
			}			
		}// for
		return rollDocs;
	}
	
	/**
	 * Trims each comma-separated part, skips empty ones and writes each back as a parsed int: "1,
	 * ,3" gives "1,3" and "07" gives "7". Any other text throws WCMException, and input with no
	 * numbers at all, such as ",", gives "1".
	 */
	private static String normalizeModal(String modal) throws WCMException {
		String[] parts = modal.split(",");
		StringBuffer sb = new StringBuffer(modal.length());
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			int value;
			try {
				value = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				throw new WCMException("Invalid MODAL value: " + modal);
			}
			if (sb.length() > 0)
				sb.append(',');
			sb.append(value);
		}
		if (sb.length() == 0)
			return "1";
		return sb.toString();
	}

	/**
	 * Returns the channel ID bind values in the same order and shape as the placeholders that
	 * spliceWhere builds for the channel list.
	 */
	private int[] getChnlBindValues(){
		int[] chnlIds = CMyString.splitToInt(m_sQuoteConteteChannelIds, ",");
		// Below 1000 IDs the parsed list is returned in its original order, one value per "?". At
		// 1000 or more, the sorted IDs 10,11,20,21,22 would give 10,11,20,22, the two ends of each
		// run.
		if(chnlIds.length < 1000)
			return chnlIds;
		Arrays.sort(chnlIds);
		// Sized for the worst case, where no two IDs are consecutive; only the filled prefix is
		// copied into the result.
		int[] arr = new int[chnlIds.length];
		int index = 0;
		for(int i=0,n=chnlIds.length; i<n; i++){
			int start = chnlIds[i];
			int end = start;
			// The inner loop moves i across the run, so the outer loop resumes after the run's
			// last ID.
			while( (i<(n-1)) && ((chnlIds[i+1]) == (end+1)) ){
				end = chnlIds[++i];
			}
			arr[index++] = start;
			if(start != end)
				arr[index++] = end;
		}
		int[] result = new int[index];
		System.arraycopy(arr, 0, result, 0, index);
		return result;
	}

	/**
	 * Returns the WHERE text without a leading "where": the Modal test, DocStatus=10, the site or
	 * channel condition with "?" placeholders, and the CrTime window, with the dates written as
	 * literals through DBType.sqlDate.
	 */
	private String spliceWhere(CMyDateTime timeFrom,CMyDateTime timeTo,String modal){
		DBManager manager = DBManager.getDBManager();
		int chnlIds[] = null;
		StringBuffer sb = new StringBuffer(200);
		
		// A single value uses "=", a list uses IN.
		if(modal.indexOf(',')==-1){
			sb.append(" WCMCHNLDOC.Modal=");
			sb.append(modal);
		}else{
			sb.append(" WCMCHNLDOC.Modal in(");
			sb.append(modal);
			sb.append(")");
		}
		
		// Site mode needs exactly one bind value: the siteid in the EXISTS subquery.
		if(m_zQuerySiteDocs && m_nSiteId > 0){
			sb.append(" and WCMCHNLDOC.DocStatus=10 ");
			sb.append("and exists(select channelid from wcmchannel where siteid=?");
			sb.append(" and WCMCHNLDOC.CHNLID=wcmchannel.channelid)");
		}
		else{
			// >>频道取文档
			chnlIds = CMyString.splitToInt(m_sQuoteConteteChannelIds,",");
			// Below 1000 IDs, each ID gets its own "?". At 1000 or more, the IDs are sorted, and
			// runs of consecutive IDs become a ">= ? and <= ?" pair. This keeps the IN list under
			// the 1000-item limit some databases enforce. For example, 3,4,5,9 becomes "ChnlId>=?
			// and ChnlId<=? or ChnlId=?", bound as 3,5,9. The callers bind the values returned by
			// getChnlBindValues, which follow the same shape.
			if(chnlIds.length<1000){
				// For three IDs this gives "ChnlId in(?,?,?)".
				sb.append(" and WCMCHNLDOC.DocStatus=10 and ChnlId in(?");
				for(int i=1, n=chnlIds.length; i<n;i++)
					sb.append(",?");
				sb.append(")");
			}else{
				sb.append(" and WCMCHNLDOC.DocStatus=10 and (");
				int[] arr = new int[chnlIds.length];
				int index=0;
				StringBuffer sbIds = new StringBuffer(768);
				Arrays.sort(chnlIds);
				for(int i=0,n=chnlIds.length; i<n;i++){
					int start = chnlIds[i];
					int end = start;
					// 连续的频道ID合并为一个区间
					while( (i<(n-1)) && ((chnlIds[i+1]) == (end+1)) ){
						end = chnlIds[++i];
					}
					if(start == end){
						sbIds.append(" or ChnlId=?");
						arr[index++] = start;
					}else{
						sbIds.append(" or ChnlId>=? and ChnlId<=?");
						arr[index++] = start;
						arr[index++] = end;
					}
				}
				// substring(4) drops the leading " or " of the first term.
				sb.append(sbIds.substring(4));
				System.arraycopy(arr, 0, new int[index], 0, index);
				sb.append(")");
			}
		}// else of if(m_zQuerySiteDocs && m_nSiteId > 0)
		
		DBType dbType = manager.getDBType();
		// With an end time the window is closed on both sides; otherwise only the lower bound is
		// written.
		if(timeTo!=null){
			sb.append(" and WCMCHNLDOC.CrTime>="+dbType.sqlDate(timeFrom.toString())+
					" and WCMCHNLDOC.CrTime<="+dbType.sqlDate(timeTo.toString()));			
		}else{
			sb.append(" and WCMCHNLDOC.CrTime>="+dbType.sqlDate(timeFrom.toString()));
		}
		return sb.toString();
	}
	
	/*
	 * 本标签不解析自动“更多”，返回 null
	 */
	public String parseAutoMore(IPublishFolder currentFolder, PublishTagContext context) throws Exception {
		return null;
	}
	
	/**
	 * Only the attributes are checked; a SITENAME that matches no site still counts, and
	 * initSiteChnls then returns without changing any field.
	 */
	private boolean isQuerySiteDocs(PublishTagContext context) throws WCMException{
		int nSiteId = context.getAttribute("SITEID",0);
		String sitename = context.getAttribute("SITENAME");
		return (nSiteId> 0 || !CMyString.isEmpty(sitename));
	}

	/**
	 * When SITEID is not positive, SITENAME is resolved through a one-row WebSites lookup; the ID,
	 * CHILDLEVEL (default -1) and CHNLTYPE then go to initSiteChnls0.
	 */
	private void initSiteChnls(PublishTagContext context) throws WCMException{
		int nSiteId = context.getAttribute("SITEID",0);
		String sitename = context.getAttribute("SITENAME");
		if(nSiteId <= 0){
			WebSites sites = new WebSites(null);
			WCMFilter filter = new WCMFilter();
			filter.setSelect("WCMWEBSITE");
			filter.setWhere("SITENAME=?");
			filter.addSearchValues(sitename);
			filter.setMaxRowNumber(1);
			sites.open(filter);
			if(!sites.isEmpty())
				nSiteId = ((WebSite)sites.getAt(0)).getId();
		}
		// An unknown site name leaves every field unchanged.
		if(nSiteId <= 0)
			return;
		initSiteChnls0(nSiteId, context.getAttribute("CHILDLEVEL", -1), context.getAttribute("CHNLTYPE"));
	}
	
	/**
	 * True for any non-blank value, numeric or not; initChildChnls decides how to read it.
	 */
	private boolean isQueryChildDocs(PublishTagContext context)
	{
		String parentChnlId = context.getAttribute("PARENTCHANNELID");
		return (parentChnlId != null && parentChnlId.trim().length() > 0);
	}
	
	/**
	 * Fills m_sQuoteConteteChannelIds with the parent's descendants. A numeric PARENTCHANNELID
	 * must name an existing, undeleted channel, or a WCMException is thrown; other text goes
	 * through findIdAppointedFolder, and if that returns a site, the site path runs instead.
	 */
	private void initChildChnls(PublishTagContext context) throws WCMException
	{
		int parentChnlId = 0;
		String sChildChnlTypes = context.getAttribute("CHNLTYPE");
		try{
			parentChnlId = Integer.parseInt(context.getAttribute("PARENTCHANNELID"));
			Channel channel = Channel.findById(parentChnlId);
			if (channel == null) {
				throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class,
						"WCMTagParserRollDocuments.label10", "指定的频道没有找到[Id=")
						+ parentChnlId + "]!");
			}
			if (channel.isDeleted()) {
				throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class,
						"WCMTagParserRollDocuments.label11", "指定的频道[")
						+ channel
						+I18NMessage.get(WCMTagParserRollDocuments.class,
								"WCMTagParserRollDocuments.label12", "]已删除!"));
			}
		}
		catch(NumberFormatException ex){
			// Reached when parseInt rejects the text; a null from findIdAppointedFolder leaves the
			// ID string as it was.
			BaseChannel host = findIdAppointedFolder(context, true);
			if (host == null)
				return;
			parentChnlId = host.getId();
			if (host.isSite()) {
				initSiteChnls0(parentChnlId, context.getAttribute("CHILDLEVEL", -1), sChildChnlTypes);
				return;
			}
		}
		DBManager manager = DBManager.getDBManager();
		// Defaults to 0 here, so without CHILDLEVEL only direct children are collected.
		int curLevel = context.getAttribute("CHILDLEVEL", 0);
		StringBuffer childChnls = new StringBuffer(256);
		if(!CMyString.isEmpty(sChildChnlTypes) && !"0".equals(sChildChnlTypes)){
			StringBuffer sql = new StringBuffer(128);
			sql.append("select channelid from wcmchannel where ");
			sql.append("parentid=? and status=0");
			// A lone -1 empties the type list, so no chnltype parameter is bound; with several
			// types, each one gets a placeholder.
			int[] types = CMyString.splitToInt(sChildChnlTypes, ",");
			if(types.length == 1){
				if(types[0] != -1){
					sql.append(" and chnltype=?");
				}
				else
					types = new int[0];
			}
			else{
				sql.append(" and chnltype in(?");
				for(int i=1,n=types.length; i<n; i++)
					sql.append(",?");
				sql.append(")");
			}
			getChildIdsWithType(manager, sql.toString(), curLevel, childChnls, parentChnlId, types);
		}
		else
			getChildIds(manager, curLevel, childChnls, parentChnlId);
		// INCLUDEPARENT adds the parent ID at the end.
		if("TRUE".equalsIgnoreCase(context.getAttribute("INCLUDEPARENT")))
			childChnls.append(',').append(parentChnlId);	
		// Every ID is appended after a comma, so a length above 1 means at least one ID, and
		// substring(1) drops the leading comma; with nothing found, the previous ID string stays.
		if (childChnls.length() > 1)
			m_sQuoteConteteChannelIds = childChnls.substring(1);
	}

	/**
	 * Depth-first walk. For each active child of a matching type it appends the child's ID and
	 * recurses with one less level. Level 0 therefore adds the direct children's IDs, and a
	 * negative level adds nothing. Each recursion level opens its own connection while
	 * the outer result set is still open.
	 */
	private void getChildIdsWithType(DBManager manager, String sql, int nCurrLevel, StringBuffer ids, int nParentId,int[] types)
			throws WCMException
	{
		if (nCurrLevel < 0)
			return ;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		try{
			conn = manager.getConnection();
			ps = conn.prepareStatement(sql);
			int pos = 1;
			// The parent ID binds first, then each type in order, matching "parentid=?" before the
			// chnltype placeholders.
			ps.setInt(pos++, nParentId);
			for (int i = 0, n = types.length; i < n; i++)
				ps.setInt(pos++, types[i]);
			rs = ps.executeQuery();
			int id = 0;
			while (rs.next()) {
				id = rs.getInt(1);
				ids.append(',').append(id);
				getChildIdsWithType(manager, sql, nCurrLevel - 1, ids, id, types);
			}
		}catch(Exception ex){
			throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class,
					"WCMTagParserRollDocuments.label13", "获取频道集合失败!"),ex);
		}finally{
			if (rs != null)
				try {rs.close();} catch(Exception e) {}
			if (ps != null)
				try {ps.close();} catch(Exception e) {}
			if (conn != null)
				manager.freeConnection(conn);
		}
	}

	/**
	 * For a level from 0 to MAX_SITE_LEVEL - 1, collects the site's active top-level channels
	 * (parentid=0) and their descendants into both ID fields. Any other level, including the
	 * default -1, switches to site mode, where spliceWhere filters by siteid.
	 */
	private void initSiteChnls0(int nSiteId, int nCurrLevel, String sChildChnlTypes) throws WCMException {
		if(nCurrLevel >= 0 && nCurrLevel < MAX_SITE_LEVEL){
			StringBuffer sql = new StringBuffer(128);
			sql.append("select channelid from wcmchannel where ");
			sql.append("status=0 and parentid=0 and siteid=?");
			int[] types = null;
			// Here an empty CHNLTYPE means type 0 and "-1" means any type; in initChildChnls, "0"
			// and empty both go to getChildIds.
			if(CMyString.isEmpty(sChildChnlTypes)){
				types = new int[] { 0 };
				sql.append(" and chnltype=?");
			}
			else if("-1".equals(sChildChnlTypes)){
				types = new int[0];
			}
			else{
				types = CMyString.splitToInt(sChildChnlTypes, ",");
				if(types.length == 1)
					sql.append(" and chnltype=?");
				else{
					sql.append(" and chnltype in(?");
					for(int i=1,n=types.length; i<n; i++)
						sql.append(",?");
					sql.append(")");
				}
			}
			DBManager manager = DBManager.getDBManager();
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try{
				conn = manager.getConnection();
				ps = conn.prepareStatement(sql.toString());
				int pos = 1;
				ps.setInt(pos++, nSiteId);
				for (int i = 0, n = types.length; i < n; i++)
					ps.setInt(pos++, types[i]);
				rs = ps.executeQuery();
				int id = 0;
				StringBuffer ids = new StringBuffer(128);
				// Deeper levels reuse the types with "parentid=?"; with no types, the chnltype
				// condition is left out. Example: level 1 lists the top-level channels and their
				// direct children.
				if(nCurrLevel > 0){
					sql.setLength(0);
					sql.append("select channelid from wcmchannel ");
					sql.append(" where status=0 and parentid=?");
					if (types.length > 0) {
						sql.append(" and chnltype in(?");
						for (int i=1,n=types.length; i<n; i++){
							sql.append(",?");
						}
						sql.append(")");
					}
					while (rs.next()) {
						id = rs.getInt(1);
						ids.append(',').append(id);
						getChildIdsWithType(manager, sql.toString(), nCurrLevel-1, ids, id ,types);
					}
				}
				else{
					while (rs.next()) {
						ids.append(',').append(rs.getInt(1));
					}
				}
				// Both fields change only when a channel was found; otherwise the earlier values
				// stay, and site mode is not switched on either.
				if (ids.length() > 1){
					m_sQuoteConteteChannelIds = ids.substring(1);	            
		            m_oQuoteContentChannels = Channels.findByIds(User.getSystem(), m_sQuoteConteteChannelIds);
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class,
						"WCMTagParserRollDocuments.label13", "获取频道集合失败!"),ex);
			}finally{
				if (rs != null)
					try {rs.close();} catch(Exception e) {}
				if (ps != null)
					try {ps.close();} catch(Exception e) {}
				if (conn != null)
					manager.freeConnection(conn);
			}
			return;
		}
		// Reached only when the level is below 0 or at MAX_SITE_LEVEL or above.
		m_nSiteId = nSiteId;
		m_zQuerySiteDocs = true;
	}

	/**
	 * Maps PARENTCHANNELID to a channel or site. The trimmed, upper-cased text is matched by
	 * String.hashCode against the cases labelled PARENT, SITE and OWNER; a blank value takes SITE
	 * when isChannel is true and OWNER otherwise, and any other text is looked up as a channel
	 * name under the context's root.
	 */
	private static BaseChannel findIdAppointedFolder(PublishTagContext context, boolean isChannel)
		throws WCMException
	{
		IPublishElement host = context.getUpperHost();
		IPublishFolder ctx = context.getRoot();
		String name = context.getAttribute("PARENTCHANNELID");
		BaseChannel baseChannel;
		int hashCode=isChannel?2545479:75627155; //SITE 或 OWNER
		if(null==name||name.trim().length()==0){
			//空按照默认
		}else{
			name = name.trim();
			hashCode=name.toUpperCase().hashCode();
		}
		switch(hashCode){
		case -1942094678: //PARENT
			if (host == null)
				throw new WCMException("Upper Host is Null!");
			try
			{
				// A folder host is used directly; for other hosts, the folder holding them is
				// used.
				if (host instanceof IPublishFolder){
					baseChannel = (BaseChannel) host.getSubstance();
				}
				else{
					baseChannel = (BaseChannel) host.getFolder().getSubstance();
				}
				// PARENT replaces a channel with getHost(); a site is kept as is.
				if (!baseChannel.isSite()){
					baseChannel = baseChannel.getHost();
				}
				break;
			}
			catch (ClassCastException e)
			{
				// A host whose substance is not a BaseChannel raises code 10.
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		case 2545479: //SITE
			if (host == null)
				throw new WCMException("Upper Host is Null!");
			try
			{
				if (host instanceof IPublishFolder){
					baseChannel = (BaseChannel) host.getSubstance();
				}
				else{
					baseChannel = (BaseChannel) host.getFolder().getSubstance();
				}
				// SITE replaces a channel with getSite().
				if (!baseChannel.isSite()){
					baseChannel = baseChannel.getSite();
				}
				break;
			}
			catch (ClassCastException e)
			{
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		case 75627155: //OWNER
			if (host == null)
				throw new WCMException("Upper Host is Null!");
			try
			{
				// OWNER returns the host's own channel or site unchanged.
				if (host instanceof IPublishFolder){
					baseChannel = (BaseChannel) host.getSubstance();
				}
				else{
					baseChannel = (BaseChannel) host.getFolder().getSubstance();
				}
				break;
			}
			catch (ClassCastException e)
			{
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		default:
			baseChannel = Channel.findByName(ctx.getId(),name);
			if (baseChannel == null) {

				String sMessage = I18NMessage.get(WCMTagParserRollDocuments.class,
						"WCMTagParserRollDocuments.label14", "指定的频道 [")
						+ name
						+I18NMessage.get(WCMTagParserRollDocuments.class,
								"WCMTagParserRollDocuments.label15", "]在")
						+ ctx.getInfo()
						+I18NMessage.get(WCMTagParserRollDocuments.class,
								"WCMTagParserRollDocuments.label16", "没有找到!");
				// When the server config allows it, a missing name becomes a context warning and
				// null, which initChildChnls treats as nothing to add; otherwise code 233 is
				// thrown.
				if (PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
					context.addWarning(sMessage);
					return null;
				}
				throw new WCMException(
						233,
						sMessage);
			}
		}
		return baseChannel;
	}

	/**
	 * Same depth-first walk as getChildIdsWithType, but limited to active channels of chnltype 0:
	 * level 0 adds the direct children, and each higher level adds one more generation.
	 */
	private void getChildIds(DBManager manager, int nCurrLevel, StringBuffer ids, int nParentId)
		throws WCMException
	{

		//查询子频道显示不能查找特殊的频道
		if (nCurrLevel < 0)
		{
			return;
		}
		String sql = "select channelid from wcmchannel where parentid=? and chnltype=0 and status=0";
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		try
		{
			conn = manager.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nParentId);
			rs = ps.executeQuery();
			int id = 0;
			while (rs.next())
			{
				id = rs.getInt(1);
				ids.append(',').append(id);
				// Each nested call takes its own connection while this result set is still open,
				// so a walk starting at level 2 holds up to 3 connections at once.
				getChildIds(manager, nCurrLevel - 1, ids, id);
			}
		}
		catch (Exception ex)
		{
			throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class,
					"WCMTagParserRollDocuments.label13", "获取频道集合失败!"), ex);
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
			if (ps != null)
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
				}
			if (conn != null)
				manager.freeConnection(conn);
		}
	}

	/**
	 * Millisecond threshold for the slow-parse warning in getPublishedContentsInCurrentFolder; it
	 * is public and not final, so other code can change it.
	 */
	public static int TIME_EXEC_WARN = 1500;
	private static final int MAX_EXP_NUMBER = 1000;
	/**
	 * Site CHILDLEVEL values from 0 to 3 collect channel IDs; 4 or more, like a negative level,
	 * uses the siteid subquery.
	 */
	private static final int MAX_SITE_LEVEL = 4;
	private static Logger logger = Logger.getLogger(WCMTagParserRollDocuments.class);
}
