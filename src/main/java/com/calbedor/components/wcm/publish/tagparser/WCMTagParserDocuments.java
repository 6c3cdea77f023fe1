/*
 * Resolves the TRS_DOCUMENTS publishing tag: it declares the tag's attributes, builds the column
 * list to read, and loads the current channel's documents as publishable elements. Both fetch
 * paths start the same way. makeFilterWithTimeLimit may add a start-date condition, found by
 * getPublishStartDate walking from the folder's channel up through its hosts. A status set is then
 * chosen: a publish set for real pages or a preview set for preview. getContents turns that set
 * into a bound DOCSTATUS IN clause, merges the caller's filter and runs the query. The selected
 * column list is built once per tag item and stored back on it under SELECT.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies the document-specific parts of the in-channel object tag parser; the base class decides
 * when the fetch and select-field hooks below are called.
 */
public class WCMTagParserDocuments extends WCMTagParser4ObjsInChannelBase {
	private static Logger logger = Logger.getLogger(WCMTagParserDocuments.class);

	/**
	 * Semantic check for the tag, handing the current folder and tag item to the shared
	 * channel-name check, which writes any problems into checkInfoBuf.
	 */
	protected class TBI extends TagBeanInfo {
		@Override
		public void checkSemantic(IPublishFolder currFolder, TagItem currTagItem, StringBuffer checkInfoBuf) {
			TagBeanInfoHelper.checkChannelName(currFolder, currTagItem, checkInfoBuf);
		}
	}

	/**
	 * Columns always read for every document; makeSelectFields also uses this list to skip
	 * tag-requested fields that are already included.
	 */
	private static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16);

	static {
		FIELDS_DEFAULT_LIST.add("DOCID");
		FIELDS_DEFAULT_LIST.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST.add("DOCTYPE");
		FIELDS_DEFAULT_LIST.add("DOCTITLE");
		FIELDS_DEFAULT_LIST.add("DOCKEYWORDS");
		FIELDS_DEFAULT_LIST.add("DOCRELWORDS");

		FIELDS_DEFAULT_LIST.add("CRUSER");
		FIELDS_DEFAULT_LIST.add("CRTIME");

		FIELDS_DEFAULT_LIST.add("DocFlag");
		FIELDS_DEFAULT_LIST.add("TITLECOLOR");

		FIELDS_DEFAULT_LIST.add("DOCLINK");
		FIELDS_DEFAULT_LIST.add("DOCFILENAME");
		
		FIELDS_DEFAULT_LIST.add("DOCVERSION");
		FIELDS_DEFAULT_LIST.add("DOCRELTIME");
		FIELDS_DEFAULT_LIST.add("DOCPUBTIME");
		
		FIELDS_DEFAULT_LIST.add("DOCSOURCENAME");
	}

	/**
	 * Renames tag-facing field names to real WCMDOCUMENT columns, so two names can map to the same
	 * column, as DOCHTMLCON and DOCHTMLCONTENT do.
	 */
	private static HashMap FIELDS_MAP = new HashMap(3);

	static {
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	/**
	 * Static, so one tag description is shared by every parser instance once getBeanInfo has built
	 * it.
	 */
	protected static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Builds the tag description on first use and returns the cached instance afterwards; the
	 * attribute names declared here are the ones later read from the tag context.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo beanInfo = new TBI();
			beanInfo.setName("TRS_DOCUMENTS");
			beanInfo.setDesc("TRS_DOCUMENTS");
			beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ID");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			// ID falls back to OWNER when the tag omits it.
			attrInfo.setDefaultValue("OWNER");
			beanInfo.addAttrInfo(attrInfo);
			

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CHILDINDEX");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("-1");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CHANNELTYPE");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			// CHANNELTYPE accepts only these three values and defaults to the first.
			attrInfo.setEnumValue(new String[] { "0", "1", "2" });
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("STARTPOS");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PAGESIZE");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("WHERE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ORDER");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOMORE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("BEGINMORE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ENDMORE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("MORETEXT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			// The default "more" link text is looked up through I18NMessage, with the literal as
			// the fallback when no translation is found.
			attrInfo.setDefaultValue(I18NMessage.get(WCMTagParserDocuments.class,
					"WCMTagParserDocuments.label1","更多内容"));
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("MOREEXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("MORETARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("_self");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TRUNCATEDFLAG");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("...");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ALINK");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SELECT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			// EnableLimit is the per-tag switch that getPublishStartDate checks after the
			// system-wide setting.
			attrInfo.setName("EnableLimit");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = beanInfo;
		}

		return s_TagBeanInfo;
	}

	/**
	 * Returns null unless both the system switch ENABLE_LIMIT_PUBLISH_DATE is "true"
	 * (case-insensitive, trimmed) and the tag's EnableLimit attribute allows it; otherwise it
	 * returns the first start date found on the channel or one of its hosts.
	 */
	private static CMyDateTime getPublishStartDate(PublishTagContext context,
			IPublishFolder folder) throws Exception {
		String isEnable = ConfigServer.getServer().getSysConfigValue(
				"ENABLE_LIMIT_PUBLISH_DATE", "false").trim();
		// 全系统控制
		if (!"true".equalsIgnoreCase(isEnable)) {
			return null;
		}
		// 栏目控制
		if (!context.getAttribute("EnableLimit", true)) {
			return null;
		}
		// 获取当前栏目设置属性
		CMSObj channel = folder.getSubstance();
		CMyDateTime result = null;
		// The current channel's own setting wins over anything inherited from its hosts.
		result = makePublishStartDate(channel);
		if (result != null)
			return result;
		// A root folder has no host chain to search, so the lookup stops here.
		if (folder.isRoot()) {
			return null;
		}
		BaseChannel baseChnl = null;
		// Casts the folder's substance to Channel to reach its hosts, so a non-root folder here is
		// expected to wrap a Channel.
		baseChnl = ((Channel) channel).getHost();
		while (baseChnl != null) {
			result = makePublishStartDate(baseChnl);
			if (result != null) {
				return result;
			}
			// The site's own setting was checked just above; the walk never goes past the site.
			if (baseChnl.isSite()) {
				return null;
			}
			baseChnl = baseChnl.getHost();
		}
		return null;
	}

	/**
	 * Returns null unless PublishLimit is exactly "1". PubStartDate is either a literal date
	 * string or a relative form starting with $sysdate.
	 */
	private static CMyDateTime makePublishStartDate(CMSObj channel)
			throws CMyException {
		CMyDateTime result = null;
		String isLimit = channel.getAttributeValue("PublishLimit");
		if (!"1".equals(isLimit)) {
			return null;
		}
		String startValue = channel.getAttributeValue("PubStartDate");
		// 动态添加限制时间
		result = new CMyDateTime();
		if (startValue.trim().toLowerCase().startsWith("$sysdate")) {
			// For "$sysdate-30", split("-")[1] is "30", so -30 is passed to dateAdd with unit code
			// 3 to move back from now. A missing or non-numeric part after the dash throws.
			int value = Integer.parseInt(startValue.split("-")[1].trim());
			result = CMyDateTime.now().dateAdd(3,
					value * -1);
		} else {
			// Any other value is parsed as an absolute date and time by CMyDateTime.
			result.setDateTimeWithString(startValue);
		}
		return result;
	}

	/**
	 * Publish-mode fetch: returns null when there is no current folder, or when the page is
	 * neither a document detail page nor in a folder that allows detail-page tasks.
	 */
	@Override
	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext context, WCMFilter filter) throws WCMException {
		try {
			IPublishFolder currFolder = getCurrFolder(context);
			if (currFolder == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Warn, current folder is null. Check the template and data plz.");
				}
				return null;
			}
			// A detail page is recognised by its upper host being a content document; this flag
			// later selects the wider status set in getPublishStatus.
			boolean isDetailPage = context.getUpperHost() instanceof PublishContentDocumentImpl;
			boolean doDetailTask = null != currFolder
					&& currFolder.canDoDetailPageTask();
			if (isDetailPage || doDetailTask) {
				// doNothing...
			} else {
				return null;
			}
			// 生成过滤器
			filter = makeFilterWithTimeLimit(context, currFolder, filter);
			// The task context is shared by all tags in one publish task, so the manager stored
			// here under this key is created at most once per task.
			PublishTaskContext pageContext = context.getPageContext()
					.getTaskContext();
			String cacheObjectId = "IPublishTaskDocumentsCacheMgr";
			IPublishTaskDocumentsCacheMgr cacheMgr = (IPublishTaskDocumentsCacheMgr) pageContext
					.getCachObject(cacheObjectId);
			if (cacheMgr == null) {
				cacheMgr = (IPublishTaskDocumentsCacheMgr) pageContext.putInCache(cacheObjectId, new PublishTaskDocumentsCacheMgr());
			}
			// Only documents whose status is in the publish set are returned, further limited by
			// the start-date filter.
			IPublishElements result = getPublishedContents(currFolder, filter,
					isDetailPage);
			return result;
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserDocuments.class,
					"WCMTagParserDocuments.label2","获取["
				)
					+ getCurrFolder(context).getInfo()
					+ I18NMessage.get(WCMTagParserDocuments.class,
							"WCMTagParserDocuments.label3",
							"]的数据失败!"), e);
		}
	}

	/**
	 * When a start date applies, builds the condition WCMChnlDoc.<field> >= <date>, with the
	 * column taken from PUBLISH_DATE_FIELD (default CrTime) and the date literal rendered by the
	 * database type. For example, the default gives WCMChnlDoc.CrTime>= followed by the database's
	 * date expression. That condition is merged with the caller's filter; with no start date, the
	 * caller's filter is returned as is and may be null.
	 */
	private WCMFilter makeFilterWithTimeLimit(PublishTagContext context,
			IPublishFolder currFolder, WCMFilter filter) throws Exception,
			WCMException {
		// 获取发布时间限制
		CMyDateTime startDate = getPublishStartDate(context, currFolder);
		WCMFilter result = null;
		if (startDate != null) {
			// 取得制定字段
			String selectedTimeType = ConfigServer.getServer().getSysConfigValue(
					"PUBLISH_DATE_FIELD", "CrTime");
			String strExcept = "WCMChnlDoc." + selectedTimeType + ">="
					+ DBManager.getDBManager().getDBType().sqlDate(startDate.toString());
			result = new WCMFilter("", strExcept, "");
			result.mergeWith(filter);
		} else
			result = filter;
		return result;
	}

	/**
	 * Preview-mode fetch: the same time limit is applied, but it runs only for preview pages or
	 * folders allowing detail tasks, and it uses the preview status set.
	 */
	@Override
	protected IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext context, WCMFilter filter) throws WCMException {
		IPublishElements result = null;
		try {
			IPublishFolder currFolder = getCurrFolder(context);
			if (currFolder == null) {
				return null;
			}
			// 生成limit过滤条件
			filter = makeFilterWithTimeLimit(context, currFolder, filter);
			boolean isPageRealTime = context.isPreview();
			boolean doDetailTask = currFolder.canDoDetailPageTask();

			if (isPageRealTime || doDetailTask) {
				// doNothing...
			} else {
				return null;
			}
			
			result = getPreviewContents(currFolder, filter);
			
			return result;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserDocuments.class,
					"WCMTagParserDocuments.label2","获取["
				)
					+ getCurrFolder(context).getInfo()
					+ I18NMessage.get(WCMTagParserDocuments.class,
							"WCMTagParserDocuments.label3",
							"]的数据失败!"), e);
		}
	}

	/**
	 * Double-checked caching: an unlocked read first, then a second read under the tag item's
	 * lock, so concurrent parses of one tag item build the list only once and later calls reuse
	 * the stored SELECT value.
	 */
	@Override
	protected String getSelectFields(PublishTagContext context) {
		String fieldstr = m_tagItem.getExtraAttributeValue("SELECT");
		if (fieldstr == null) {
			synchronized (m_tagItem) {
				fieldstr = m_tagItem.getExtraAttributeValue("SELECT");
				if (fieldstr == null) {
					fieldstr = makeSelectFields(context);
					if (logger.isDebugEnabled()) {
						logger.debug("SelectFields:" + fieldstr);
					}
					m_tagItem.setExtraAttribute("SELECT", fieldstr);
				}
			}
		}
		return fieldstr;
	}

	/**
	 * Starts from the default columns joined by commas, then appends each field the tag requests
	 * for TRS_DOCUMENT. Defaults are skipped, aliases are renamed through FIELDS_MAP, and columns
	 * missing from WCMDOCUMENT are dropped with a warning.
	 */
	private String makeSelectFields(PublishTagContext context) {
		String clause = (String) FIELDS_DEFAULT_LIST.get(0);
		for (int i = 1, size = FIELDS_DEFAULT_LIST.size(); i < size; ++i) {
			clause += "," + FIELDS_DEFAULT_LIST.get(i);
		}
		ArrayList arr = TagParseHelper.makeSelectFields(m_tagItem,
				"TRS_DOCUMENT");

		DBManager dbMgr = DBManager.getDBManager();

		for (int i = 0, n = arr.size(); i < n; ++i) {
			String field = (String) arr.get(i);
			// The duplicate check runs on the requested name before FIELDS_MAP renaming, and only
			// against the defaults.
			if (FIELDS_DEFAULT_LIST.indexOf(field) >= 0) {
				// 去除重复的Field
				continue;
			}
			String realField = (String) FIELDS_MAP.get(field);
			if (realField != null) {
				field = realField;
			}
			try {
				if (dbMgr.getFieldInfo("WCMDOCUMENT", field) == null) {
					context
							.addWarning(I18NMessage
									.get(
											WCMTagParserDocuments.class,
											"WCMTagParserDocuments.label4",
											"TRS_DOCUMENT置标指定的Field[")
											+ field + I18NMessage.get(
													WCMTagParserDocuments.class,
													"WCMTagParserDocuments.label5",
													"]在WCMDocument表中不存在！"));
					// A column absent from WCMDOCUMENT is left out of the clause, so the query
					// does not reference it.
					continue;
				}
			} catch (WCMException e) {
				e.printStackTrace();
				try {
					context
							.addWarning(I18NMessage
									.get(
											WCMTagParserDocuments.class,
											"WCMTagParserDocuments.label6",
											"获取指定的Field[")
											+ field
											+ I18NMessage
													.get(
															WCMTagParserDocuments.class,
															"WCMTagParserDocuments.label7",
															"]从WCMDocument表中发生异常！")
											+ CMyException
													.getStackTraceText(e));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			// For example, a requested DOCHTMLCON becomes ",DOCPUBHTMLCON" at the end of the
			// clause.
			clause += "," + field;
		}
		return clause;
	}

	/**
	 * 预览大纲状态
	 */
	private int[] getPreviewStatus(IPublishFolder folder) throws WCMException {
		IPublishFolder topParent = folder.getRoot();
		IFolderPubStatusCacheMgr mgr = (IFolderPubStatusCacheMgr) DreamFactory
				.createObjectById("IFolderPubStatusCacheMgr");
		int[] statusesInCache = mgr.findStatusesCanDoIncreasePub(topParent.getType(),
				topParent.getId());

		// 新添加模板大纲中文档状态
		String statuses = ConfigServer.getServer().getSysConfigValue(
				"StatusPreviewInOutline", "");
		// The setting is a comma-separated list of integers. "10,12" gives [10,12], but one
		// unparsable entry, such as "10,x" or " 12" with a space, discards the whole list.
		if (!CMyString.isEmpty(statuses)) {
			String[] tows = statuses.split(",");
			int[] paramStatus = new int[tows.length];

			// 进行转型，未转成功就失效
			for (int i = 0; i < tows.length; i++) {
				try {
					paramStatus[i] = Integer.parseInt(tows[i]);
				} catch (NumberFormatException e) {
					paramStatus = null;
					break;
				}

			}
			if (paramStatus != null) {
				// 有了才进行处理
				if (null == statusesInCache) {
					statusesInCache = paramStatus;
				} else {
					// 合并
					int[] result = new int[statusesInCache.length
							+ paramStatus.length];

					System.arraycopy(statusesInCache, 0, result, 0,
							statusesInCache.length);
					System.arraycopy(paramStatus, 0, result,
							statusesInCache.length, paramStatus.length);

					statusesInCache = result;
				}
			}
		}

		int[] statusInOutLine = Status.getStatusCanDoPubInOutline();
		int[] result;
		// With nothing cached or configured, only the outline statuses remain.
		if (null == statusesInCache) {
			result = statusInOutLine;
		} else {
			result = new int[statusesInCache.length + statusInOutLine.length];
			System.arraycopy(statusesInCache, 0, result, 0,
					statusesInCache.length);
			System.arraycopy(statusInOutLine, 0, result,
					statusesInCache.length, statusInOutLine.length);
		}
		return result;
	}

	/**
	 * 根据大纲发布状态
	 */
	private int[] getPublishStatus(IPublishFolder folder, boolean isDetail)
			throws WCMException {
		if (isDetail) {
			IPublishFolder topParent = folder.getRoot();
			IFolderPubStatusCacheMgr mgr = (IFolderPubStatusCacheMgr) DreamFactory
					.createObjectById("IFolderPubStatusCacheMgr");
			int[] statusesInCache = mgr.findStatusesCanDoIncreasePub(topParent.getType(),
					topParent.getId());

			int[] statusInOutLine = Status.getStatusCanDoPubInOutline();

			int[] result;
			if (null == statusesInCache) {
				result = statusInOutLine;
			} else {
				result = new int[statusesInCache.length
						+ statusInOutLine.length];
				System.arraycopy(statusesInCache, 0, result, 0,
						statusesInCache.length);
				System.arraycopy(statusInOutLine, 0, result,
						statusesInCache.length, statusInOutLine.length);
			}
			return result;
		} else {
			return Status.getStatusCanDoPubInOutline();
		}
	}

	/**
	 * Both wrappers pass the chosen status set to getContents, which does the querying.
	 */
	private IPublishElements getPreviewContents(IPublishFolder currFolder,
			WCMFilter filter) throws WCMException {
		return getContents(currFolder, getPreviewStatus(currFolder), filter);
	}

	private IPublishElements getPublishedContents(IPublishFolder currFolder,
			WCMFilter filter, boolean isDetail) throws WCMException {
		return getContents(currFolder,
				getPublishStatus(currFolder, isDetail),
				filter);
	}

	/**
	 * Returns null when the status set is null or empty, or when the query finds no documents;
	 * otherwise it wraps the documents as publish elements.
	 */
	private IPublishElements getContents(IPublishFolder currFolder,
			int[] status, WCMFilter filter) throws WCMException {
		if (status != null && status.length > 0) {
			DebugTimer timer = new DebugTimer();
			timer.start();
			WCMFilter localFilter = new WCMFilter("", "", "");
			// Caps the row count at the configured maximum for outline contents.
			localFilter
					.setMaxRowNumber(PublishServerConfigMapper
							.getTemplateParseConfig()
							.getWcmOutlineContentsMaxNum());

			// Builds one placeholder per status and binds each status at the matching index. For
			// example, [10,12] gives "WCMCHNLDOC.DOCSTATUS in(?,?)" with 10 bound at index 0 and
			// 12 at index 1.
			String where = "WCMCHNLDOC.DOCSTATUS in(?";
			localFilter.addSearchValues(0, status[0]);

			for (int i = 1, n = status.length; i < n; ++i) {
				where += ",?";
				localFilter.addSearchValues(i, status[i]);
			}
			where += ")";
			localFilter.setWhere(where);

			if (logger.isDebugEnabled()) {
				logger.debug("getContents: Where=" + where);
			}

			// The caller's filter, which may carry the start-date condition, is merged into this
			// status filter rather than replacing it.
			if (filter != null) {
				localFilter.mergeWith(filter);
			}

			Channel currChnl = (Channel) currFolder.getSubstance();

			Documents docs = null;
			// A global flag chooses between the optimized document getter and the DocumentMgr
			// created through the factory; both take the same channel and filter.
			if (Document.DOCUMENTS_GET_OPTIMIZE) {
				docs = DocumentsGetHelper.getDocuments(currChnl, localFilter);
			} else {
				DocumentMgr docMgr = (DocumentMgr) DreamFactory
						.createObjectById("DocumentMgr");
				docs = docMgr.getDocuments(currChnl, localFilter);
			}
			timer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("getContents use [" + timer.getTime()
						+ "]ms\nSQL:" + docs.getFilter().toSQL());
			}
			if (docs == null || docs.isEmpty()) {
				return null;
			}

			IPublishElements result = new PublishElementsCMSObjsImpl(docs);
			return result;
		} else {
			return null;
		}
	}
}
