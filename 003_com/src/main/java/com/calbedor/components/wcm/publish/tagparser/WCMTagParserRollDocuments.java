/*
 * Builds the list of published documents for a rolling-documents template tag, either across one
 * whole site or across a chosen set of channels. Publishing calls
 * getPublishedContentsInCurrentFolder, which first works out the channels to search. It uses
 * SITEID/SITENAME, or PARENTCHANNELID with CHILDLEVEL and CHNLTYPE, or FromChannelIds, and falls
 * back to the current folder. The result is stored in the instance fields m_nSiteId,
 * m_zQuerySiteDocs, m_sQuoteConteteChannelIds and m_oQuoteContentChannels. queryRollDocuments then
 * builds one SQL query on WCMCHNLDOC from those fields plus the time window, MODAL, NUM and ORDER,
 * and wraps each document found as a publish content tied to the channel its row came from.
 * Because the fields persist on the instance, values set by one call are seen by later calls on
 * the same parser.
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
 * TRS_ROLLDOCUMENTS 标签解析,可以查询全站内容.
 * 
 */
public class WCMTagParserRollDocuments extends WCMTagParserDocuments {
	/**
	 * Clears the inherited m_bForceSetCurrFolderOfContent flag; queryRollDocuments sets each
	 * content's folder itself from the channel id of the row it was read from.
	 */
	public WCMTagParserRollDocuments() {
		m_bForceSetCurrFolderOfContent = false;
	}

	/**
	 * 执行WCMChnlDocs这个表的查询时间，超过这个值，日志中输出SQL内容
	 */
	public static int TIME_EXEC_WARN = 1500;
	/**
	 * 查询的ChnlIds数目达到此值时，将连续的ID合并为区间条件进行查询
	 */
	private static final int MAX_EXP_NUMBER = 1000;

	/**
	 * 查询的站点子栏目的最大级别数目
	 */
	private static final int MAX_SITE_LEVEL = 4;
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(WCMTagParserRollDocuments.class);

	@Override
	public TagBeanInfo getBeanInfo() {
		// The parent call fills the shared s_TagBeanInfo first, so the name, body type and
		// attributes set below are layered onto what the parent registered.
		super.getBeanInfo();
		TagBeanAttrInfo attrInfo = null;
		s_TagBeanInfo.setName("TRS_ROLLDOCUMENTS");
        s_TagBeanInfo.setDesc("TRS_ROLLDOCUMENTS");
		s_TagBeanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("FROMCHANNELIDS");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("AUTOTRIGGER");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		// Only the values "true" and "false" are offered; analyzeQuotes compares the value
		// case-insensitively against "TRUE", so any other text acts as false.
		attrInfo.setEnumValue(new String[] { "true", "false" });
		attrInfo.setDefaultValue("false");
		s_TagBeanInfo.addAttrInfo(attrInfo);

		// The declared defaults here describe the tag to editors;
		// getPublishedContentsInCurrentFolder applies its own fallbacks of -1 for QUERYDAY and 1
		// for TimeRange when the attributes are absent.
		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("QUERYDAY");
		attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		attrInfo.setDefaultValue("-1");
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("TIMERANGE");
		attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		attrInfo.setDefaultValue("1");
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("SELECT");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("WHERE");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("FROM");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("ORDERBY");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("MODAL");
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label1", "文档的引用类型,以字符','分隔的字符串")); //$NON-NLS-2$ //$NON-NLS-3$
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("SITEID");
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label2", "获取指定站点(ID)的文档"));
		attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("SITENAME");
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label3", "获取指定站点(名称)的文档")); //$NON-NLS-2$ //$NON-NLS-3$
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		// PARENTCHANNELID can be a numeric channel id, a keyword resolved by
		// findIdAppointedFolder, or a channel name looked up under the root folder.
		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("PARENTCHANNELID");
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label4", "获取指定父频道下的子频道文档集合,与CHILDLEVEL一起作用")); //$NON-NLS-2$ //$NON-NLS-3$
		attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("CHILDLEVEL");
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label5", "获取几级的子频道")); //$NON-NLS-2$
		attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		s_TagBeanInfo.addAttrInfo(attrInfo);

		// "0" is the value that makes initChildChnls take the plain getChildIds path, which only
		// lists children of channel type 0.
		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("CHNLTYPE"); //$NON-NLS-1$
		attrInfo.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label6", "栏目/频道类型")); //$NON-NLS-1$ //$NON-NLS-2$
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		attrInfo.setDefaultValue("0"); //$NON-NLS-1$
		s_TagBeanInfo.addAttrInfo(attrInfo);

		attrInfo = new TagBeanAttrInfo();
		attrInfo.setName("INCLUDEPARENT");
		attrInfo.setType(TagBeanAttrInfo.Type.STRING);
		attrInfo.setEnumValue(new String[] { "true", "false" });
		attrInfo.setDefaultValue("false");
		s_TagBeanInfo.addAttrInfo(attrInfo);
		return s_TagBeanInfo;
	}

	/**
	 * Runs without a publish context, so channels come only from the tag item's FromChannelIds. It
	 * returns null when no channels resolve or when AUTOTRIGGER is not true. Otherwise it returns
	 * one quote per resolved channel.
	 */
	@Override
	/**
	 * AUTOTRIGGER为true时，返回对所查询频道的自动触发引用关系。
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder hostFolder) throws WCMException {
		// 初始化需要查询的QuoteContentChannels;
		if (!this.initQuoteContentChannels(null))
			return null;
		// 判断是否自动触发
		if (!"TRUE".equalsIgnoreCase(this.m_tagItem.getAttribute("AUTOTRIGGER")))
			return null;
		// 否则返回引用关系
		TemplateQuote[] quotes = new TemplateQuote[this.m_oQuoteContentChannels.size()];
		TemplateQuote element;
		Channel channel;
		// The array length equals the number of resolved channels; a slot stays null when getAt
		// returns no channel, so callers must expect null entries.
		for (int i = 0, size = quotes.length; i < size; i++) {
			channel = (Channel) m_oQuoteContentChannels.getAt(i);
			// 跳过查询不到的频道
			if (channel == null) {
				continue;
			}
			element = new TemplateQuote();
			element.setQuoteType(1);
			element.setQuotedFolder(channel.getWCMType(), channel.getId(), -1);
			quotes[i] = element;
		}
		return quotes;
	}

	/**
	 * 获得所有可以查询的频道集合
	 * 
	 * @return boolean 是否可以进行查询
	 * @throws WCMException
	 */
	private boolean initQuoteContentChannels(PublishTagContext tagContext) throws WCMException {
		// With a context and a PARENTCHANNELID, the channel list is produced by initChildChnls
		// instead, so this method neither reads FromChannelIds nor loads channels.
		if ((tagContext != null) && this.isQueryChildDocs(tagContext))
			return true;
		TagItem tagItem = m_tagItem;
		// The id string and the Channels list are cached in fields on first use; later calls reuse
		// them and never reread the attribute once it has been set.
		if (this.m_sQuoteConteteChannelIds == null) {
			if (tagContext != null) {
				this.m_sQuoteConteteChannelIds = tagContext.getAttribute("FromChannelIds");
			} else {
				this.m_sQuoteConteteChannelIds = tagItem.getAttribute("FromChannelIds");
				// A variable parameter can only be resolved against a publish context, so without
				// one no channel list can be built and the method reports false.
				if (TagItem.isVariableParameter(this.m_sQuoteConteteChannelIds)) {
					return false;
				}
			}
		}
		// Channels are loaded as the system user. The final check makes both a null result and an
		// empty list return false.
		if (this.m_oQuoteContentChannels == null) {
			this.m_oQuoteContentChannels = Channels.findByIds(User.getSystem(), this.m_sQuoteConteteChannelIds);
		}
		if ((this.m_oQuoteContentChannels == null) || this.m_oQuoteContentChannels.isEmpty())
			return false;
		return true;
	}

	/**
	 * 获取所有的文档
	 * 
	 * @return IPublishElements
	 * @throws WCMException
	 */
	@Override
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext tagContext, WCMFilter filter)
			throws WCMException {
		// Both branches are repeated inside getPublishedContentsInCurrentFolder, which this
		// delegates to, so the channel set comes out the same either way.
		if (this.isQuerySiteDocs(tagContext)) {
			this.initSiteChnls(tagContext);
		} else if (this.isQueryChildDocs(tagContext)) {
			this.initChildChnls(tagContext);
		}
		return this.getPublishedContentsInCurrentFolder(tagContext, filter);
	}

	/**
	 * 获取当前文文件夹的文档
	 * 
	 * @return IPublishElements
	 * @throws WCMException
	 */
	@Override
	protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext tagContext, WCMFilter filter)
			throws WCMException {
		// Site mode via SITEID/SITENAME wins over PARENTCHANNELID when both are set, because of
		// the else-if order.
		if (this.isQuerySiteDocs(tagContext)) {
			this.initSiteChnls(tagContext);
		} else if (this.isQueryChildDocs(tagContext)) {
			this.initChildChnls(tagContext);
		}
		// 初始化需要查询的QuoteContentChannels;
		if (!this.initQuoteContentChannels(tagContext) && (this.m_nSiteId <= 0) && !this.m_zQuerySiteDocs) {
			if (m_oCurrFolder == null)
				return null;
			this.m_sQuoteConteteChannelIds = String.valueOf(m_oCurrFolder.getId());
			this.m_oQuoteContentChannels = Channels.findByIds(null, this.m_sQuoteConteteChannelIds);
		}
		// Outside site mode the SQL binds channel ids, so an empty or null id string ends the
		// query with a null result.
		if (!this.m_zQuerySiteDocs) {
			if ((this.m_sQuoteConteteChannelIds == null) || (this.m_sQuoteConteteChannelIds.length() == 0))
				return null;
		}
		// 初始WCMFilter
		WCMFilter rolldocFilter = new WCMFilter();
		// The caller's filter is merged into a fresh one so that the NUM and ORDER settings below
		// do not change the caller's filter object.
		rolldocFilter.mergeWith(filter);
		// 文档数目
		rolldocFilter.setMaxRowNumber(tagContext.getAttribute("NUM", 20));
		// 排序
		String order = tagContext.getAttributeTrim("ORDER");
		// Without ORDER, newest documents by CrTime come first; queryRollDocuments places this
		// text straight after "order by".
		if ((order == null) || (order.length() == 0)) {
			order = "CrTime Desc";
		}
		rolldocFilter.setOrder(order);
		// 设置时间范围
		int queryingdays = tagContext.getAttribute("QUERYDAY", -1);
		// TimeRange is read even when QUERYDAY is set, but it is only used when QUERYDAY is
		// negative.
		int timeRange = tagContext.getAttribute("TimeRange", 1);
		CMyDateTime queryLessmydate = null;
		CMyDateTime queryGreatermydate = null;
		try {
			// QUERYDAY selects a single calendar date: dateAdd moves now back by QUERYDAY, the
			// time is dropped, and the window runs from 00:00:00 to 23:59:59 of that date. For
			// example, QUERYDAY=0 gives today only. Otherwise there is just a lower bound, now
			// moved back by TimeRange, and no upper bound.
			if (queryingdays >= 0) {
				String sDate_de = CMyDateTime.now().dateAdd(3, -queryingdays).toString("yyyy-MM-dd");
				queryLessmydate = new CMyDateTime();
				queryLessmydate.setDateTimeWithString(sDate_de + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
				queryGreatermydate = new CMyDateTime();
				queryGreatermydate.setDateTimeWithString(sDate_de + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
			} else {
				// 没有QUERYDAY属性时，以TimeRange作为开始时间取值
				queryGreatermydate = CMyDateTime.now().dateAdd(3, -timeRange);
			}
		} catch (Exception e) {
			// If building the dates fails, the lower bound becomes now. Any upper bound that was
			// already set is kept.
			queryGreatermydate = CMyDateTime.now();
		}
		// 获取MODAL
		String sModal = tagContext.getAttribute("MODAL");
		// MODAL is a comma-separated list of integer modal values; when it is absent only Modal 1
		// rows are read.
		if (CMyString.isEmpty(sModal)) {
			sModal = "1";
		}
		// 查询对象
		DebugTimer timer = new DebugTimer();
		timer.start();
		IPublishElements rs = this.queryRollDocuments(rolldocFilter, queryGreatermydate, queryLessmydate, sModal);
		timer.stop();
		// TIME_EXEC_WARN is compared with the timer in milliseconds; a slow parse logs the
		// template, its root site and the tag item so the slow tag can be found.
		if (timer.getTime() > TIME_EXEC_WARN) {
			logger.warn("========Template Info=========");
			logger.warn(tagContext.getPageContext().getTemplate());
			IPublishFolder site = tagContext.getPageContext().getTemplate().getRoot();
			if (site != null) {
				logger.warn("========Template Site=========");
				logger.warn(site.getInfo());
			}
			logger.warn("========TagItem Info=========");
			logger.warn(tagContext.getTagItem());
			logger.warn("========Parse use [" + timer.getTime() + "]ms=========");
		}
		return rs;
	}

	/**
	 * 直接根据频道和库依赖表查询文档
	 * 
	 * @param filter
	 *            WCMFilter
	 * @param dayAgo
	 *            查询时间段的开始
	 * @param day2
	 *            查询时间段的结束
	 * @param sModal
	 *            指定引用类型
	 * @return IPublishElements
	 * @throws WCMException
	 */
	private IPublishElements queryRollDocuments(WCMFilter filter, CMyDateTime dayAgo, CMyDateTime day2, String sModal)
			throws WCMException {
		// Builds the SQL in parts: columns, optional WCMDOCUMENT table, modal placeholders, the
		// site or channel condition, the time window, the filter's where text, the join and the
		// order. Parameters are then bound in the same order as their placeholders. The first time
		// argument is the lower CrTime bound and the second, which may be null, is the upper
		// bound.
		DebugTimer timer = new DebugTimer();
		timer.start();
		DBManager dbManager = DBManager.getDBManager();
		StringBuffer sqlbuf = new StringBuffer(200);
		sqlbuf.append("select");
		// For database type code 1, an index hint naming IX_WCMCHNLDOC_CHNL is placed right after
		// select.
		if (dbManager.getDBTypeAsInt() == 1) {
			sqlbuf.append(" /*+ index (WCMCHNLDOC IX_WCMCHNLDOC_CHNL )*/ ");
		}
		sqlbuf.append(" WCMCHNLDOC.DOCID,WCMCHNLDOC.Modal,WCMCHNLDOC.ChnlId");
		// 关联表的时候先加关联的表,
		sqlbuf.append(" from WCMCHNLDOC");
		String order = filter.getOrder();
		String where = filter.getWhere();
		if (CMyString.isEmpty(order)) {
			order = "WCMCHNLDOC.CrTime Desc";
		}
		// WCMDOCUMENT is added to the from list only when the order or where text names it, so
		// sorting or filtering on document columns works without an unconditional join.
		if ((order.toUpperCase().indexOf("WCMDOCUMENT.") != -1)
				|| ((where != null) && (where.toUpperCase().indexOf("WCMDOCUMENT") != -1))) {
			sqlbuf.append(" ,WCMDOCUMENT");
		}
		int[] ids = null;
		// One modal value gives "Modal=?"; several give an in-list, e.g. "1,2" gives "Modal
		// in(?,?)". Either way, their values are bound first, before any other parameter.
		int[] modals = CMyString.splitToInt(sModal, ",");
		if (modals.length == 1) {
			sqlbuf.append(" Where WCMCHNLDOC.Modal=?");
		} else {
			sqlbuf.append(" Where WCMCHNLDOC.Modal in(?");
			for (int i = 1, Len = modals.length; i < Len; i++) {
				sqlbuf.append(",?");
			}
			sqlbuf.append(")");
		}
		// Site mode does not list channels; an exists subquery restricts rows to channels whose
		// siteid equals m_nSiteId, which is bound as the single parameter after the modals.
		if (this.m_zQuerySiteDocs && (this.m_nSiteId > 0)) {
			sqlbuf.append(" and WCMCHNLDOC.DocStatus=10");
			sqlbuf.append(" ").append(
					"and exists(select channelid from wcmchannel where siteid=?" + " and WCMCHNLDOC.CHNLID=wcmchannel.channelid)");
		} else {
			// 按频道ID集合查询
			ids = CMyString.splitToInt(this.m_sQuoteConteteChannelIds, ",");
			// Below MAX_EXP_NUMBER ids, each channel id gets its own placeholder in a plain
			// in-list, and ids keeps every id for binding.
			if (ids.length < MAX_EXP_NUMBER) {
				sqlbuf.append(" and WCMCHNLDOC.DocStatus=10");
				sqlbuf.append(" and ChnlId in(?");
				for (int i = 1, Len = ids.length; i < Len; i++) {
					sqlbuf.append(",?");
				}
				sqlbuf.append(")");
			} else {
				// 如果ids太长了，那么查询SQL就可能会出现语句太长，造成的查询太慢，所以如果ids的长度达到MAX_EXP_NUMBER，
				// 这里将连续的ID合并为区间条件,
				sqlbuf.append(" and WCMCHNLDOC.DocStatus=10");
				sqlbuf.append(" and (");
				int[] _id = new int[ids.length];
				StringBuffer buf = new StringBuffer(768);// 并且定义一个缓存,字符串缓存,
				// Sorting lets runs of consecutive ids collapse into ranges. For example, ids
				// {5,3,4,9} sort to {3,4,5,9} and give "ChnlId>=? and ChnlId<=? or ChnlId=?" with
				// parameters 3, 5, 9. Since "and" binds tighter than "or", each range stays one
				// term, and the surrounding parentheses keep the whole "or" chain apart from the
				// other conditions.
				Arrays.sort(ids);
				int before = (-1);// 以前的值
				int id = (-1);
				int beginid = (-1);
				int endid = (-1);
				for (int i = 0, Len = ids.length; i < Len; i++) {
					id = ids[i];
					beginid = id;
					endid = id;
					// Extends the run while the next sorted id is exactly one more; the outer loop
					// then resumes after the run's last id. Duplicate ids break a run and each
					// yields its own term.
					while ((i < Len - 1) && (ids[i + 1] == id + 1)) {
						i++;
						id = ids[i];
						endid = id;
					}
					// 判断endid
					if (beginid == endid) {
						buf.append(" or ChnlId=?");
						before++;
						_id[before] = beginid;
					} else {
						buf.append(" or ChnlId>=? and ChnlId<=?");
						before++;
						_id[before] = beginid;
						before++;
						_id[before] = endid;
					}
				}// end for
				// Every term was written with a leading " or ", so the first four characters are
				// dropped to start the list with a term.
				sqlbuf.append(buf.substring(4));// 去掉开头的 " or "
				// ids is replaced by the collected bounds, at most one or two per run, so the
				// binding loop below fills exactly the placeholders written above.
				ids = new int[before + 1];
				System.arraycopy(_id, 0, ids, 0, before + 1);
				sqlbuf.append(")");
			}
		}
		DBType dbType = dbManager.getDBType();
		// 2)加上时间的过滤
		if (day2 != null) {
			sqlbuf.append(" and WCMCHNLDOC.CrTime>=" + dbType.sqlDate(dayAgo.toString()) + " and WCMCHNLDOC.CrTime<="
					+ dbType.sqlDate(day2.toString()));
		} else {
			sqlbuf.append(" and WCMCHNLDOC.CrTime>=" + dbType.sqlDate(dayAgo.toString()));
		}
		// 3)加上Where
		if ((filter.getWhere() != null) && (filter.getWhere().trim().length() > 0)) {
			sqlbuf.append(" and (").append(filter.getWhere()).append(")");
		}
		// 4)必须是关联库，只要WCMDOCUMENT表必须关联的.
		if (sqlbuf.toString().toUpperCase().indexOf("WCMDOCUMENT") != -1) {
			sqlbuf.append(" and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
		}
		// 5)排序
		sqlbuf.append(" order by ").append(order);
		if (WCMTagParserRollDocuments.logger.isDebugEnabled()) {
			WCMTagParserRollDocuments.logger.debug("=============query SQL of rolldocuments====================");
			WCMTagParserRollDocuments.logger.debug(sqlbuf);
		}
		Documents documents = new Documents(null);
		documents.setFilter(filter);
		// 执行
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// A non-positive NUM falls back to 200. That value both caps the rows fetched and sizes
		// cids, so cidIdx cannot pass the array end.
		int nMax = filter.getMaxRowNumber();
		if (nMax <= 0) {
			nMax = 200;
		}
		int cidIdx = 0;
		int[] cids = new int[nMax];
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(sqlbuf.toString());
			if (nMax > 0) {
				ps.setMaxRows(nMax);
			}
			int count = 0;
			// count is the running placeholder index: modals first, then either the site id or the
			// channel ids, matching the order the SQL text was built in.
			for (int i = 0, Len = modals.length; i < Len; i++) {
				ps.setInt(++count, modals[i]);
			}
			if (this.m_zQuerySiteDocs && (this.m_nSiteId > 0)) {
				if (WCMTagParserRollDocuments.logger.isDebugEnabled()) {
					WCMTagParserRollDocuments.logger.debug("=============query param" + (count + 1) + "=" + this.m_nSiteId
							+ " of rolldocuments====================");
				}
				ps.setInt(++count, this.m_nSiteId);
			} else if (ids != null) {
				boolean isDebug = WCMTagParserRollDocuments.logger.isDebugEnabled();
				for (int i = 0, Len = ids.length; i < Len; i++) {
					if (isDebug) {
						WCMTagParserRollDocuments.logger.debug("=============query param" + (count + 1) + "=" + ids[i]
								+ " of rolldocuments====================");
					}
					ps.setInt(++count, ids[i]);
				}
			}
			rs = ps.executeQuery();
			int docid = 0;
			boolean nolesthanzero = false;
			// A document can appear in more than one row, for example under several channels or
			// modals. Its channel id is recorded only when its docid is not yet in the list, so
			// for each document the first row in ORDER BY order decides its channel.
			while (rs.next()) {
				docid = rs.getInt(1);
				nolesthanzero = (documents.indexOf(docid) < 0);
				documents.addElement(docid);
				if (nolesthanzero) {
					cids[cidIdx] = rs.getInt(3);
					cidIdx++;
				}
			}
		} catch (SQLException sqle) {
			throw new WCMException(40, "查询数据失败，SQL语句可能不对？：SQL=" + sqlbuf.toString(), sqle);
		} catch (Exception e1) {
			throw new WCMException(0, "查询数据失败，数据有问题？：SQL=" + sqlbuf.toString(), e1);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception eignore) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception eignore) {
				}
			}
			if (conn != null) {
				dbManager.freeConnection(conn);
			}
		}
		timer.stop();
		// A separate one-second threshold covers only the SQL run, and logs the SQL and the lower
		// CrTime bound.
		if (timer.getTime() > 1000L) {
			logger.warn("excute SQL[" + sqlbuf + "] use[" + timer.getTime() + "] ms!");
			logger.warn("CrTime>=" + dayAgo);
		}
		// 6)生成发布对象;
		PublishElementsListImpl contents = new PublishElementsListImpl();
		Document doc = null;
		IPublishContent cont = null;
		Channel channel = null;
		int SIZE = documents.size();
		// cids is read by the same position i as documents; entries left at 0 or negative mean no
		// channel is attached to that content.
		for (int i = 0; i < SIZE; i++) {
			doc = (Document) documents.getAt(i);
			if (doc == null) {
				continue;
			}
			cont = (IPublishContent) PublishElementFactory.makeElementFrom(doc);
			try {
				// A failure to add one content is logged and skipped so the remaining documents
				// are still returned.
				contents.add(cont);
			} catch (Exception exp) {
				exp.printStackTrace(System.err);
				logger.error("Exception to add roll document", exp);
			}
			if (cids[i] <= 0) {
				continue;
			}
			channel = (Channel) Channel.findById(cids[i]);
			if (channel == null) {
				continue;
			}
			// Each content is given the channel its row came from as its folder, so it is
			// published in that channel's context rather than the folder of the template.
			cont.setFolder((IPublishFolder) PublishElementFactory.makeElementFrom(channel));
		}
		return contents;
	}

	/**
	 * This tag produces no auto-more output.
	 */
	@Override
	public String parseAutoMore(IPublishFolder currentFolder, PublishTagContext tagContext) throws Exception {
		return null;
	}

	/**
	 * 
	 * @param tagContext
	 *            PublishTagContext
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean isQuerySiteDocs(PublishTagContext tagContext) throws WCMException {
		// Site mode applies when SITEID is positive or SITENAME is non-empty; SITEID defaults to 0
		// when absent.
		int nSiteId = tagContext.getAttribute("SITEID", 0);
		String sSiteName = tagContext.getAttribute("SITENAME");
		return (nSiteId > 0) || !CMyString.isEmpty(sSiteName);
	}

	/**
	 * 初始化站点下的频道集合
	 * 
	 * @throws WCMException
	 */
	private void initSiteChnls(PublishTagContext tagContext) throws WCMException {
		int nSiteId = tagContext.getAttribute("SITEID", 0);
		String sSiteName = tagContext.getAttribute("SITENAME");
		// A site name is looked up only when no positive SITEID is given, and only the first
		// matching site row is used.
		if (nSiteId <= 0) {
			WebSites sites = new WebSites(null);
			WCMFilter filter = new WCMFilter();
			filter.setSelect("WCMWEBSITE");
			filter.setWhere("SITENAME=?");
			filter.addSearchValues(sSiteName);
			filter.setMaxRowNumber(1);
			sites.open(filter);
			if (sites.isEmpty() == false) {
				WebSite site = (WebSite) sites.getAt(0);
				nSiteId = site.getId();
			}
		}
		// An unknown site name leaves the site fields as they were, so the later steps decide the
		// query from the channel attributes.
		if (nSiteId <= 0) {
			return;
		}
		String chnlTypes = tagContext.getAttribute("CHNLTYPE");

		// CHILDLEVEL defaults to -1 here, which makes initSiteChnls0 query the whole site instead
		// of listing channels.
		this.initSiteChnls0(nSiteId, tagContext.getAttribute("CHILDLEVEL", -1), chnlTypes);
	}

	/**
	 * 是否查询子栏目的文档
	 * 
	 * @param tagContext
	 *            PublishTagContext
	 * @return boolean
	 */
	private boolean isQueryChildDocs(PublishTagContext tagContext) {
		String s_parentid = tagContext.getAttribute("PARENTCHANNELID");
		return (s_parentid != null) && (s_parentid.trim().length() > 0);
	}

	/**
	 * 初始化
	 * 
	 * @throws WCMException
	 */
	private void initChildChnls(PublishTagContext tagContext) throws WCMException {
		int e_parentid = 0;
		String chnlTypes = tagContext.getAttribute("CHNLTYPE");
		try {
			// A numeric PARENTCHANNELID must name an existing channel that is not deleted,
			// otherwise a WCMException stops parsing; non-numeric text falls to the catch block.
			String chnldoc_parentid = tagContext.getAttribute("PARENTCHANNELID");
			e_parentid = Integer.parseInt(chnldoc_parentid);
			Channel parent = (Channel) Channel.findById(e_parentid);
			if (parent == null)
				throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label10", "指定的频道没有找到[Id=")
						+ e_parentid + "]!");
			if (parent.isDeleted())
				throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label11", "指定的频道[")
						+ parent + I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label12", "]已删除!"));
		} catch (NumberFormatException e) {
			// 继续判断Channel是否存在
			BaseChannel parent = findIdAppointedFolder(tagContext, true);// 模板关联频道
			// A null result happens only for a channel name that was not found while the
			// configuration says to ignore that; the warning is already on the context and no
			// channel ids are set.
			if (parent == null) {
				// 未找到且配置为忽略，已记录警告
				return;
			}
			e_parentid = parent.getId();
			// When the keyword resolves to a site, the site rules with the CHILDLEVEL default of
			// -1 apply instead of the child-channel search.
			if (parent.isSite()) // 传进来的频道ID是站点。
			{
				this.initSiteChnls0(e_parentid, tagContext.getAttribute("CHILDLEVEL", -1), chnlTypes);
				return;
			}
		}
		DBManager dbManager = DBManager.getDBManager();
		// 获取几级子频道
		int childlevel = tagContext.getAttribute("CHILDLEVEL", 0);
		// CHILDLEVEL defaults to 0 here, which lists direct children only. Each level adds one
		// more generation: CHILDLEVEL=1 gives children and grandchildren, because the recursion
		// stops once the remaining level drops below 0.
		StringBuffer maxSitechnlIds = new StringBuffer(256);
		// An empty or "0" CHNLTYPE uses getChildIds, which keeps type 0 only. Any other value
		// filters by the listed types.
		if ((!CMyString.isEmpty(chnlTypes)) && (!"0".equals(chnlTypes))) {
			StringBuffer sql = new StringBuffer(128);
			sql.append("select channelid from wcmchannel where ");
			sql.append("parentid=? and status=0");
			int[] chnltypeId = CMyString.splitToInt(chnlTypes, ",");
			if (chnltypeId.length == 1) {
				// A lone -1 removes the type filter: no chnltype placeholder is written and the
				// type array is emptied, so only parentid is bound.
				if (chnltypeId[0] != -1)
					sql.append(" and chnltype=?");
				else
					chnltypeId = new int[0];
			} else {
				sql.append(" and chnltype in(?");
				for (int i = 1, size = chnltypeId.length; i < size; i++) {
					sql.append(",?");
				}
				sql.append(")");
			}
			this.getChildIdsWithType(dbManager, sql.toString(), childlevel, maxSitechnlIds, e_parentid, chnltypeId);
		} else {// 栏目
			this.getChildIds(dbManager, childlevel, maxSitechnlIds, e_parentid);
		}
		// INCLUDEPARENT adds the parent itself after its descendants.
		if ("TRUE".equalsIgnoreCase(tagContext.getAttribute("INCLUDEPARENT")))
			maxSitechnlIds.append(',').append(e_parentid);
		// Every id was appended with a leading comma, so substring(1) drops it. With no children
		// and no parent added, the buffer stays empty and m_sQuoteConteteChannelIds is left as it
		// was.
		if (maxSitechnlIds.length() > 1) {
			this.m_sQuoteConteteChannelIds = maxSitechnlIds.substring(1);
		}
	}

	/**
	 * 按指定频道类型递归获取子频道ID集合
	 * 
	 * @param sql
	 *            String 查询子频道的SQL
	 * @param childlevel
	 *            int 剩余的子频道级数
	 * @param maxSitechnlIds
	 *            StringBuffer 结果,以','分隔
	 * @param e_parentid
	 *            int 父频道ID
	 * @param chnltypeId
	 *            int[] 频道类型
	 * @throws WCMException
	 */
	private void getChildIdsWithType(DBManager dbManager, String sql, int childlevel, StringBuffer maxSitechnlIds,
			int e_parentid, int[] chnltypeId) throws WCMException {
		// childlevel is the number of remaining levels. Each call adds the id of every child it
		// finds and recurses with childlevel - 1 for it.
		if (childlevel < 0)
			return;
		// 初始化查询频道集合
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(sql);
			int count = 0;
			ps.setInt(++count, e_parentid);
			for (int i = 0, size = chnltypeId.length; i < size; i++) {
				ps.setInt(++count, chnltypeId[i]);
			}
			rs = ps.executeQuery();
			int channelid = 0;
			// Ids are added depth first: each child is followed by its own descendants before the
			// next sibling. Every nested call opens its own connection while this result set is
			// still open, so the depth of nesting equals the number of connections held at once.
			while (rs.next()) {
				channelid = rs.getInt(1);
				maxSitechnlIds.append(',').append(channelid);
				this.getChildIdsWithType(dbManager, sql, childlevel - 1, maxSitechnlIds, channelid, chnltypeId);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13", "获取频道集合失败!"), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					;
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					;
				}
			}
			if (conn != null) {
				dbManager.freeConnection(conn);
			}
		}
	}

	/**
	 * 初始化站点
	 * 
	 * @param e_siteid
	 *            int
	 * @param childlevel
	 *            int
	 * @throws WCMException
	 */
	private void initSiteChnls0(int e_siteid, int childlevel, String chnlTypes) throws WCMException {
		// CHILDLEVEL below 0 or at least MAX_SITE_LEVEL (4) switches to site mode, where
		// queryRollDocuments filters by siteid instead of listing every channel.
		if ((childlevel < 0) || (childlevel >= WCMTagParserRollDocuments.MAX_SITE_LEVEL)) {
			this.m_nSiteId = e_siteid;
			this.m_zQuerySiteDocs = true;
			return;
		}
		StringBuffer sql = new StringBuffer(128);
		sql.append("select channelid from wcmchannel where ");
		sql.append("status=0 and parentid=0 and siteid=?");
		int[] chnltypeId = null;
		// An empty CHNLTYPE defaults to type 0, and "-1" removes the type filter. Any other value
		// is split on commas into one or more types.
		if (CMyString.isEmpty(chnlTypes)) {
			// 默认为普通频道
			chnltypeId = new int[] { 0 };
			sql.append(" and chnltype=?");
		} else if ("-1".equals(chnlTypes)) {
			chnltypeId = new int[0];
		} else {
			chnltypeId = CMyString.splitToInt(chnlTypes, ",");
			if (chnltypeId.length == 1) {
				sql.append(" and chnltype=?");
			} else {
				sql.append(" and chnltype in(?");
				for (int i = 1, size = chnltypeId.length; i < size; i++) {
					sql.append(",?");
				}
				sql.append(")");
			}
		}
		// 初始化查询频道集合
		DBManager dbManager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(sql.toString());
			int count = 0;
			ps.setInt(++count, e_siteid);
			for (int i = 0, size = chnltypeId.length; i < size; i++) {
				ps.setInt(++count, chnltypeId[i]);
			}
			rs = ps.executeQuery();
			int channelid = 0;
			StringBuffer maxSitechnlIds = new StringBuffer(128);
			// The top-level channels read here count as the first level, and each further level is
			// fetched by getChildIdsWithType. For example, CHILDLEVEL=2 gives top-level channels,
			// their children and their grandchildren.
			if (childlevel > 0) {
				// The first statement is already prepared, so the buffer is reused for the child
				// query. That query always uses the in-list form, which also works for a single
				// type.
				sql.setLength(0);// 清空
				sql.append("select channelid from wcmchannel ");
				sql.append(" where status=0 and parentid=?");
				if (chnltypeId.length > 0) {
					sql.append(" and chnltype in(?");
					for (int i = 1, size = chnltypeId.length; i < size; i++) {
						sql.append(",?");
					}
					sql.append(")");
				}
				while (rs.next()) {
					channelid = rs.getInt(1);
					maxSitechnlIds.append(',').append(channelid);
					this.getChildIdsWithType(dbManager, sql.toString(), childlevel - 1, maxSitechnlIds, channelid, chnltypeId);
				}
			} else {
				// With CHILDLEVEL 0, only the site's top-level channels are collected.
				while (rs.next()) {
					maxSitechnlIds.append(',');
					maxSitechnlIds.append(rs.getInt(1));
				}
			}
			// The channel list is reloaded with the new ids so that m_oQuoteContentChannels
			// matches m_sQuoteConteteChannelIds. If nothing matched, both stay as they were.
			if (maxSitechnlIds.length() > 1) {
				this.m_sQuoteConteteChannelIds = maxSitechnlIds.substring(1);
				// 此处必须从新加载
				this.m_oQuoteContentChannels = Channels.findByIds(User.getSystem(), this.m_sQuoteConteteChannelIds);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13", "获取频道集合失败!"), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					;
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					;
				}
			}
			if (conn != null) {
				dbManager.freeConnection(conn);
			}
		}
	}

	/**
	 * 查找PARENTCHANNELID指定的频道或站点;
	 * 
	 * @param defaultToSite
	 *            boolean 未指定PARENTCHANNELID时，true按SITE处理，false按OWNER处理
	 * @return BaseChannel
	 * @throws WCMException
	 */
	private static BaseChannel findIdAppointedFolder(PublishTagContext tagContext, boolean defaultToSite) throws WCMException {
		// The keyword is matched by comparing the hashCode of the trimmed, upper-cased attribute
		// with constant case labels. An empty attribute is treated as the SITE or OWNER keyword,
		// chosen by defaultToSite.
		IPublishElement hostFolder = tagContext.getUpperHost();
		IPublishFolder rootFolder = tagContext.getRoot();
		String id = tagContext.getAttribute("PARENTCHANNELID");
		int typeId = -1;
		if ((id == null) || ((id = id.trim()).length() == 0)) {
			typeId = defaultToSite ? 2545479 : 75627155;
		} else {
			typeId = id.toUpperCase().hashCode();
		}
		BaseChannel subfolder = null;
		switch (typeId) {
		// OWNER takes the host itself when it is a folder, or the folder of the host content
		// otherwise; a host that is not a channel or site raises code 10.
		case 75627155:// "OWNER".hashCode()://与正文在同一目录
			if (hostFolder == null)
				throw new WCMException("Upper Host is Null!");
			try {
				subfolder = (hostFolder instanceof IPublishFolder) ? (BaseChannel) hostFolder.getSubstance()
						: (BaseChannel) hostFolder.getFolder().getSubstance();
			} catch (ClassCastException cce) {
				throw new WCMException(10, "Upper host must be a channel or a site!");
			}
			break;
		// PARENT moves one step up through getHost from the owning channel, unless the owner is
		// already a site.
		case -1942094678:// "PARENT".hashCode()://正文所在目录的上级
			if (hostFolder == null)
				throw new WCMException("Upper Host is Null!");
			try {
				subfolder = (hostFolder instanceof IPublishFolder) ? (BaseChannel) hostFolder.getSubstance()
						: (BaseChannel) hostFolder.getFolder().getSubstance();
				if (subfolder.isSite() == false)
					subfolder = subfolder.getHost();
			} catch (ClassCastException cce) {
				throw new WCMException(10, "Upper host must be a channel or a site!");
			}
			break;
		// SITE climbs to the owning site through getSite, unless the owner is already a site.
		case 2545479:// "SITE".hashCode()://指定相关站点的根
			if (hostFolder == null)
				throw new WCMException("Upper Host is Null!");
			try {
				subfolder = (hostFolder instanceof IPublishFolder) ? (BaseChannel) hostFolder.getSubstance()
						: (BaseChannel) hostFolder.getFolder().getSubstance();
				if (subfolder.isSite() == false)
					subfolder = subfolder.getSite();
			} catch (ClassCastException cce) {
				throw new WCMException(10, "Upper host must be a channel or a site!");
			}
			break;
		default:// 按名称在根目录下查找频道
			// Any other value is taken as a channel name and looked up under the root folder of
			// the context.
			subfolder = Channel.findByName(rootFolder.getId(), id);
			if (subfolder == null) {
				// 该目录有可能被删除，或者是根本不存在
				String msg = I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label14", "指定的频道 [") + id
						+ I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label15", "]在")
						+ rootFolder.getInfo() + I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label16", "没有找到!");
				// With the ignore setting on, a missing channel becomes a warning on the tag
				// context and a null result; otherwise parsing fails with code 233.
				if (PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
					tagContext.addWarning(msg);
					return null;
				} else {
					throw new WCMException(233, msg);
				}
			}
			break;
		}// end switch
		return subfolder;
	}

	/**
	 * 获得频道子频道ID集合
	 * 
	 * @param childlevel
	 *            int 剩余的子频道级数
	 * @param childIds
	 *            StringBuffer 结果,以','分隔
	 * @param e_parentid
	 *            int 父频道ID
	 * @throws WCMException
	 */
	private void getChildIds(DBManager dbManager, int childlevel, StringBuffer childIds, int e_parentid) throws WCMException {
		// Same depth-first recursion as getChildIdsWithType, but the SQL is fixed to channels of
		// type 0 with status 0, and childlevel counts the generations still to add below the
		// current one.
		if (childlevel < 0)
			return;
		String sql = "select channelid from wcmchannel where parentid=? and chnltype=0 and status=0";
		// 初始化查询频道集合
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, e_parentid);
			rs = ps.executeQuery();
			int channelid = 0;
			// Each child id is written before its descendants, and the shared childIds buffer
			// collects the whole subtree as a comma-prefixed list.
			while (rs.next()) {
				channelid = rs.getInt(1);
				childIds.append(',').append(channelid);
				this.getChildIds(dbManager, childlevel - 1, childIds, channelid);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13", "获取频道集合失败!"), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					;
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					;
				}
			}
			if (conn != null) {
				dbManager.freeConnection(conn);
			}
		}
	}

	/**
	 * 获取当前站点
	 */
	private int m_nSiteId = 0;

	/**
	 * 在指定的子站点中
	 */
	private boolean m_zQuerySiteDocs = false;

	/**
	 * 查询的频道列表
	 */
	protected String m_sQuoteConteteChannelIds = null;

	/**
	 * 查询的频道Channels,这样就可以到处取得了。
	 */
	protected Channels m_oQuoteContentChannels = null;
}
