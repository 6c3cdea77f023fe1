/*
 * Supplies the TRS_DOCUMENTS template tag's attribute schema and the document sets that tag
 * iterates over, for both real publishing and preview. Both entry points resolve the current
 * folder and may narrow the caller's filter with a start date. That date is taken from the channel
 * or its ancestors up to the site. They then choose a list of document statuses and hand them to a
 * shared query that builds a parameterized status IN clause and wraps the matching documents as
 * publish elements. The select column list is computed on first use for a tag item and stored on
 * it. It combines a fixed default set with fields named by nested TRS_DOCUMENT tags. The tag
 * schema is held in a static field built lazily on first request.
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
 * WCM缺省模板元素TRS_DOCUMENTS的解析器。
 * <br>如果启用了发布时间限制，则只取收稿范围起点之后的稿件。
 */
public class WCMTagParserDocuments extends WCMTagParser4ObjsInChannelBase {

	/**
	 * 日志
	 */
	private static Logger          logger               = Logger.getLogger(WCMTagParserDocuments.class);
	/**
	 * 查询稿件时要抽取的Field
	 */
	private static ArrayList       FIELDS_DEFAULT_LIST  = new ArrayList(16);
	/**
	 * Maps field names that nested tags may request to the WCMDOCUMENT column actually selected;
	 * for example DOCFROM is queried as DOCSOURCE. The lookup is made only for names not already
	 * in the default list.
	 */
	private static HashMap         FIELDS_MAP;

	static {
		// Default columns always placed at the head of the select list, in this order;
		// makeSelectFields starts the comma-joined string from entry 0, so this list must not be
		// empty.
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

		FIELDS_MAP = new HashMap(3);
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	/**
	 * TagBeanInfo扩展
	 */
	protected class TBI extends TagBeanInfo {

		/**
		 * 父类实现：检查TRS_DOCUMENTS标签的"ID" 指定的目标频道是否存在
		 * @see com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo#checkSemantic(IPublishFolder, TagItem, StringBuffer)
		 */
		@Override
		public void checkSemantic(IPublishFolder _folder, TagItem _tagItem, StringBuffer _sbResult) {
			// Delegates the semantic check of the ID attribute, which names the target channel, to
			// the shared helper and passes the result buffer through.
			TagBeanInfoHelper.checkChannelName(_folder,_tagItem, _sbResult);
		}

	}

	/**
	 * 解析器对应TRS_DOCUMENTS的配置信息。
	 */
	protected static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 父类的实现：获取当前元素的配置信息。
	 * 每个WCM元素解析器与其配置信息构成一一对应关系
	 * @return TRS_DOCUMENTS的配置信息
	 */
	@Override
	public TagBeanInfo getBeanInfo() {
		// The schema is built on the first call and stored in the static field, so later calls on
		// any instance return the same object; attributes are registered in the order declared
		// below.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TBI tbi = new TBI();
			tbi.setName("TRS_DOCUMENTS");
			tbi.setDesc("TRS_DOCUMENTS");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

			//ID : 目标目录，默认为OWNER
			tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("OWNER");
			tbi.addAttrInfo(tbai);

			//CHILDINDEX，默认为-1
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHILDINDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);

			//CHANNELTYPE	可选 0、1、2，默认为 0
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHANNELTYPE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setEnumValue(new String[] { "0", "1", "2" });
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			//	STARTPOS	起始数，默认为 0。
			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			//	NUM	 	从 STARTPOS 开始的数量
			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			//分页大小
			tbai = new TagBeanAttrInfo();
			tbai.setName("PAGESIZE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			//	WHERE	where子句
			tbai = new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	ORDER	排序
			tbai = new TagBeanAttrInfo();
			tbai.setName("ORDER");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);


			//	TARGET	打开链接的目标窗口
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	AUTOMORE	是否自动添加“更多”链接，默认为 "false"
			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			//	BEGINMORE
			tbai = new TagBeanAttrInfo();
			tbai.setName("BEGINMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	ENDMORE
			tbai = new TagBeanAttrInfo();
			tbai.setName("ENDMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	MORETEXT	更多文字
			tbai = new TagBeanAttrInfo();
			tbai.setName("MORETEXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			// Resolved through I18NMessage when the schema is built, so this default is fixed for
			// the life of the stored schema; the third argument is the text passed as the default.
			tbai.setDefaultValue(I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label1","更多内容"));
			tbi.addAttrInfo(tbai);

			//	MOREEXTRA	更多文字的额外信息
			tbai = new TagBeanAttrInfo();
			tbai.setName("MOREEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	MORETARGET	更多文字打开时使用的窗口，默认为_self
			tbai = new TagBeanAttrInfo();
			tbai.setName("MORETARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);

			//	TRUNCATEDFLAG	内容被截断的标记，默认为 "..."
			tbai = new TagBeanAttrInfo();
			tbai.setName("TRUNCATEDFLAG");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("...");
			tbi.addAttrInfo(tbai);

			//	ALINK
			tbai = new TagBeanAttrInfo();
			tbai.setName("ALINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//	SELECT	要抽取的域
			tbai = new TagBeanAttrInfo();
			tbai.setName("SELECT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			//	EnableLimit	默认为false
			tbai = new TagBeanAttrInfo();
			// Per-tag switch read by getPublishStartDate; it has an effect only when the
			// system-wide ENABLE_LIMIT_PUBLISH_DATE setting is true.
			tbai.setName("EnableLimit");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			
			
			s_TagBeanInfo = tbi;

		}
		return s_TagBeanInfo;
	}
	
	 /**
	  * Returns the earliest date of documents to publish, or null for no limit. Both the system
	  * setting and the tag's EnableLimit must be true. The current folder's own limit wins;
	  * otherwise hosts are searched upward, and the search ends at the first site even if that
	  * site has no limit.
	  */
	 private static  CMyDateTime getPublishStartDate(PublishTagContext _context, IPublishFolder _folder)throws Exception
	 {
		 //首先检查是否启用了发布限制，如果是否，直接返回null
		 boolean bEnableLimitPublishDate = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("ENABLE_LIMIT_PUBLISH_DATE", "false").trim());
		 if(!bEnableLimitPublishDate)
			 return null;
		 
		 //然后检查TRS_DOCUMENTS是否设置了EnableLimit，如果为true，再进行限制
		 bEnableLimitPublishDate = _context.getAttribute("EnableLimit", true);
		 if(!bEnableLimitPublishDate)
			 return null;
		 
		 //首先看当前栏目是否有发布限制，如果有，直接返回
		 CMSObj currSubstance = _folder.getSubstance();
		 CMyDateTime dtStart = makePublishStartDate(currSubstance);
		 if(dtStart!=null)
			 return dtStart;
		 
		 //如果没有，再逐级查看上级的配置
		 if(_folder.isRoot())
			 return null;
		 
		 // A non-root folder's substance is treated as a Channel here; a root folder has no host
		 // chain to walk, which is why it returned null just above.
		 Channel channel= (Channel)currSubstance;
		 BaseChannel host = channel.getHost();
		 while(host!=null)
		 {
			 dtStart = makePublishStartDate(host);
			 if(dtStart!=null)
				 return dtStart;
			 
			 // A site's own limit is checked first, on the line above, and then the walk stops, so
			 // hosts above a site are never consulted.
			 if(host.isSite())
				 return null;
			 
			 host = host.getHost();
		 }
		 return null;
	 }

	private static CMyDateTime makePublishStartDate(CMSObj currSubstance)
			throws CMyException {
		// A limit applies only when the PublishLimit attribute is exactly "1"; any other value,
		// including empty, means no limit.
		boolean bEnableLimitPublishDate = "1".equals(currSubstance.getAttributeValue("PublishLimit"));

		 if(!bEnableLimitPublishDate)
			 return null;

		 // A value that does not start with the $sysdate prefix is parsed as an absolute date-time
		 // string by setDateTimeWithString.
		 String dateTime = currSubstance.getAttributeValue("PubStartDate");
		 CMyDateTime dtStart = new CMyDateTime();
		 String timeBegin = "$sysdate";
		 // "$sysdate-N"：相对当前时间往前推N个单位
		 if(dateTime.trim().toLowerCase().startsWith(timeBegin))
		 {
			 // For "$sysdate-7" the split on "-" gives ["$sysdate","7"], so time is 7 and the
			 // start becomes now shifted back 7 units through dateAdd with unit code 3. The prefix
			 // test lowercases first, so "$SYSDATE-7" is handled the same way.
			 int time = Integer.parseInt(dateTime.split("-")[1].trim());
			 CMyDateTime dt = CMyDateTime.now();
			 dtStart = dt.dateAdd(3, time*-1);
		 }
		 else
			 dtStart.setDateTimeWithString(dateTime);
		return dtStart;
	}
	
	/**
	 * 父类的实现：获取TRS_DOCUMENTS在已发布状态下的数据集。
	 * @param _context
	 * @return IPublishElements  TRS_DOCUMENTS的应发布数据
	 * @throws WCMException
	 */
	@Override
	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext _context, WCMFilter _filter) throws WCMException
	{
		// 获取当前 CurrFolder 下的发布内容集合。
		try {
			// When no folder can be resolved from the template and data, null is returned as an
			// empty result rather than an error.
			IPublishFolder folder = getCurrFolder(_context);
			if(folder==null)
			{
				if(logger.isDebugEnabled())
					logger.debug("Warn, current folder is null. Check the template and data plz.");
				return null;
			}
			
			// Data is produced when the upper host is a PublishContentDocumentImpl or when the
			// folder allows detail-page tasks. The same flag later widens the status list in
			// getPublishStatus.
			boolean isDocumentUpperHost = _context.getUpperHost() instanceof PublishContentDocumentImpl;
			boolean isCanPublish = folder!=null && folder.canDoDetailPageTask();
			if(!isDocumentUpperHost && !isCanPublish) return null;
			
			WCMFilter filter = makeFilterWithTimeLimit(_context, folder,_filter);
			
			//初始化任务级CachedObject：文档对象缓存器
			PublishTaskContext taskContext = _context.getPageContext().getTaskContext();
			String sKey = "IPublishTaskDocumentsCacheMgr";
			// A documents cache manager is shared per publish task under this key. It is created
			// on the first call in a task, and putInCache's return value is kept, so later tag
			// parses in the same task find the stored one.
			IPublishTaskDocumentsCacheMgr oPublishTaskDocumentsCacheMgr = (IPublishTaskDocumentsCacheMgr) taskContext.getCachObject(sKey);
			if (oPublishTaskDocumentsCacheMgr == null) {
				oPublishTaskDocumentsCacheMgr = new PublishTaskDocumentsCacheMgr();
				oPublishTaskDocumentsCacheMgr = (IPublishTaskDocumentsCacheMgr) taskContext.putInCache(sKey, oPublishTaskDocumentsCacheMgr);
			}
			
			return getPublishedContents(folder,  filter,isDocumentUpperHost);
		}catch(WCMException e)
		{
			// WCMException passes through unchanged; any other exception is wrapped in a
			// WCMException whose message includes the folder's info.
			throw e;
		}catch (Exception e) {
			throw new WCMException(I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label2","获取[") + getCurrFolder(_context).getInfo()
					+I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label3","]的数据失败!"),
					e);
		}
	}

	/**
	 * Returns the caller's filter unchanged, possibly null, when no start date applies. Otherwise
	 * it returns a new filter carrying the date condition, merged with the caller's filter.
	 */
	private WCMFilter makeFilterWithTimeLimit(PublishTagContext _context,
			IPublishFolder _folder,WCMFilter _filter) throws Exception,
			WCMException {
		CMyDateTime dtStart = getPublishStartDate(_context, _folder);
		WCMFilter filter = null;
		 if(dtStart!=null)
		 {
			 String sDateFieldName = ConfigServer.getServer().getSysConfigValue("PUBLISH_DATE_FIELD","CrTime");
			 // With the default field this yields "WCMChnlDoc.CrTime>=" followed by a date literal
			 // in the syntax of the configured database type; the column name comes from the
			 // PUBLISH_DATE_FIELD setting.
			 String sWhere = "WCMChnlDoc."+sDateFieldName+">="+DBManager.getDBManager().getDBType().sqlDate(dtStart.toString());
			 filter = new WCMFilter("",sWhere,"");
			 filter.mergeWith(_filter);
		 }else
			 filter = _filter;
		return filter;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.wcm.publish.tagparser.WCMTagParser4ObjsInChannelBase#getAllContentsInCurrentFolder(com.calbedor.components.common.publish.domain.publisher.PublishTagContext, com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	protected IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext _tagContext, WCMFilter _filter)
			throws WCMException {
		// 获取当前 CurrFolder 下未发布内容集合(预览)。
		try {
			IPublishFolder folder = getCurrFolder(_tagContext);
			if(folder==null)
				return null;
			
			// The time-limited filter is built before the preview check, so a failure in the
			// start-date lookup surfaces as an exception even when the method would otherwise
			// return null.
			WCMFilter filter = makeFilterWithTimeLimit(_tagContext, folder, _filter);
			// Outside preview mode the folder must allow detail-page tasks; in preview mode this
			// check is skipped.
			if(!_tagContext.isPreview() && !folder.canDoDetailPageTask())
				return null;
			
			return getPreviewContents(folder, filter);
		}catch (Exception e) {
			// Unlike the published path, every exception here, including WCMException, is wrapped
			// with the folder info.
			throw new WCMException(I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label2","获取[") + getCurrFolder(_tagContext).getInfo()
					+I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label3","]的数据失败!"),
					e);
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.wcm.publish.tagparser.WCMTagParser4ObjsInChannelBase#getSelectFields(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	@Override
	protected String getSelectFields(PublishTagContext _tagContext) {
		// The computed list is stored in the tag item's SELECT extra attribute. The unlocked read
		// serves the cached case, and the second read under the lock keeps two threads from both
		// computing and storing it.
		String sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
		if(sSelectFields==null)
		{
			synchronized(m_tagItem)
			{
				sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
				if(sSelectFields==null)
				{
					sSelectFields = makeSelectFields(_tagContext);
					if(logger.isDebugEnabled())
					{
						logger.debug("SelectFields:"+sSelectFields);
					}
					m_tagItem.setExtraAttribute("SELECT", sSelectFields);
				}
			}
		}
		return sSelectFields;
	}
	
	/**
	 * Example: with nested TRS_DOCUMENT fields DOCTITLE and DOCFROM, DOCTITLE is already a default
	 * and is skipped. DOCFROM maps to DOCSOURCE, is checked against WCMDOCUMENT and appended,
	 * giving "DOCID,...,DOCSOURCENAME,DOCSOURCE".
	 */
	private String makeSelectFields(PublishTagContext _tagContext) {
		String sSelectFields = (String)FIELDS_DEFAULT_LIST.get(0);
		int nSize = FIELDS_DEFAULT_LIST.size();
		for(int i=1; i<nSize; i++)
			sSelectFields+=(","+FIELDS_DEFAULT_LIST.get(i));
		
		// 获取子标签指定的域
		ArrayList listChildFields = TagParseHelper.makeSelectFields(m_tagItem,"TRS_DOCUMENT");
		DBManager dbMgr = DBManager.getDBManager();
		String sFieldName;
		String sMapField;
		int nSize1 = listChildFields.size();
		for(int i=0; i<nSize1; i++)
		{
			sFieldName = (String)listChildFields.get(i);
			// Membership is tested on the requested name before mapping, and the match is
			// case-sensitive, so "DOCFLAG" does not match the default "DocFlag".
			if(FIELDS_DEFAULT_LIST.indexOf(sFieldName)<0)
			{
				//检查是否存在这样的字段
				sMapField = (String)FIELDS_MAP.get(sFieldName);
				if(sMapField!=null)
					sFieldName = sMapField;
				
				try {
					// A column missing from WCMDOCUMENT produces a tag warning and is left out of
					// the list.
					if(dbMgr.getFieldInfo("WCMDOCUMENT", sFieldName)==null)
					{
						_tagContext.addWarning(I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label4","TRS_DOCUMENT置标指定的Field[")+sFieldName
								+I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label5","]在WCMDocument表中不存在！"));
						continue;
					}
				} catch (WCMException ex) {
					// When the lookup itself fails, a warning with the stack trace is added and
					// the field is still appended, because execution falls through to the append
					// below.
					ex.printStackTrace();

					try
					{
						_tagContext.addWarning(I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label6","获取指定的Field[")+sFieldName
								+I18NMessage.get(WCMTagParserDocuments.class,"WCMTagParserDocuments.label7","]从WCMDocument表中发生异常！")
								+CMyException.getStackTraceText(ex));
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				sSelectFields +=(","+ sFieldName);
			}
		}
		return sSelectFields;
	}
	
	private int[] getPreviewStatus(IPublishFolder _folder) throws WCMException
	{
		// Statuses come from the cache manager for the root folder, not the current folder, so
		// every folder under one root shares the same set.
		IPublishFolder root = _folder.getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
		
		// 获取根目录下可进行增量发布的稿件状态集合
		int[] pCanDoPubStatusIds = m_oCacheMgr.findStatusesCanDoIncreasePub(root.getType(),root.getId());
		// Example: "10,12" appends 10 and 12 after the root's statuses. "10,x" or "10, 12" (the
		// leading space makes parseInt fail) discards the whole setting. Duplicates between the
		// lists are not removed.
		String sStatusPreviewInOutline = ConfigServer.getServer().getSysConfigValue("StatusPreviewInOutline","");
		if(!CMyString.isEmpty(sStatusPreviewInOutline))
		{
			//将配置的状态加入可预览列表，配置中有非法值时忽略整个配置
			String[] sNewStatusIds = sStatusPreviewInOutline.split(",");
			int[] pNewStatusIds = new int[sNewStatusIds.length];
			for(int i=0; i<sNewStatusIds.length; i++)
			{
				try{
					pNewStatusIds[i] = Integer.parseInt(sNewStatusIds[i]);
				}catch(NumberFormatException e)
				{
					pNewStatusIds = null;
					break;
				}
			}
			
			if(pNewStatusIds!=null)
			{
				if(pCanDoPubStatusIds==null)
					pCanDoPubStatusIds = pNewStatusIds;
				else
				{
					int[] pTemp = new int[pCanDoPubStatusIds.length+pNewStatusIds.length];
					System.arraycopy(pCanDoPubStatusIds, 0, pTemp, 0, pCanDoPubStatusIds.length);
					System.arraycopy(pNewStatusIds, 0, pTemp, pCanDoPubStatusIds.length, pNewStatusIds.length);
					pCanDoPubStatusIds = pTemp;
				}
			}
		}
		
		// 获取可以在发布大纲上可以操作的稿件状态集合
		int[] pCanDoPubLogicIds = Status.getStatusCanDoPubInOutline();
		// The final order is root statuses plus configured ones, followed by the statuses operable
		// in the outline. If the root supplies none and nothing valid is configured, only the
		// outline statuses are used.
		if(pCanDoPubStatusIds==null)
			return pCanDoPubLogicIds;

		int[] pStatusIds = new int[pCanDoPubStatusIds.length+pCanDoPubLogicIds.length];
		System.arraycopy(pCanDoPubStatusIds, 0, pStatusIds, 0, pCanDoPubStatusIds.length);
		System.arraycopy(pCanDoPubLogicIds, 0, pStatusIds, pCanDoPubStatusIds.length, pCanDoPubLogicIds.length);
		return pStatusIds;
	}
	/**
	 * Published data normally uses only the statuses operable in the publish outline. When the
	 * upper host is a document, the root's incremental-publish statuses are placed in front, the
	 * same merge as getPreviewStatus but without the StatusPreviewInOutline setting.
	 */
	private int[] getPublishStatus(IPublishFolder _folder,boolean isDocumentUpperHost) throws WCMException
	{
		if(isDocumentUpperHost)
		{
			IPublishFolder root = _folder.getRoot();
			IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
			
			// 获取根目录下可进行增量发布的稿件状态集合
			int[] pCanDoPubStatusIds = m_oCacheMgr.findStatusesCanDoIncreasePub(root.getType(),root.getId());
			
			// 获取可以在发布大纲上可以操作的稿件状态集合
			int[] pCanDoPubLogicIds = Status.getStatusCanDoPubInOutline();
			if(pCanDoPubStatusIds==null)
				return pCanDoPubLogicIds;

			int[] pStatusIds = new int[pCanDoPubStatusIds.length+pCanDoPubLogicIds.length];
			System.arraycopy(pCanDoPubStatusIds, 0, pStatusIds, 0, pCanDoPubStatusIds.length);
			System.arraycopy(pCanDoPubLogicIds, 0, pStatusIds, pCanDoPubStatusIds.length, pCanDoPubLogicIds.length);
			return pStatusIds;
			
		}
		return Status.getStatusCanDoPubInOutline();
	}
	private IPublishElements getPreviewContents(IPublishFolder _folder, WCMFilter _filter)
	throws WCMException
	{
		return getContents(_folder,getPreviewStatus(_folder),_filter);
	}

	private IPublishElements getPublishedContents(IPublishFolder _folder,
			WCMFilter _filter,boolean isDocumentUpperHost) throws WCMException {
		return getContents(_folder, getPublishStatus(_folder,isDocumentUpperHost),_filter);
	}
	
	private IPublishElements getContents(IPublishFolder _folder,int[] _pStatuses,WCMFilter _filter) throws WCMException
	{
		// No statuses means no query at all; null stands for an empty result throughout this
		// class.
		if(_pStatuses==null || _pStatuses.length<=0)
			return null;
		
		DebugTimer aTimer = new DebugTimer();
		aTimer.start();
		WCMFilter filter = new WCMFilter("", "", "");
		//最大数量可配置
		filter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());

		// One placeholder per status, each bound by position. For [10,12] the clause is
		// "WCMCHNLDOC.DOCSTATUS in(?,?)" with 10 at index 0 and 12 at index 1. The loop starts at
		// 1 because index 0 is bound first.
		String sWhere ="WCMCHNLDOC.DOCSTATUS in(?";
		filter.addSearchValues(0, _pStatuses[0]);
		int nSize = _pStatuses.length;
		for(int i=1; i<nSize; i++)
		{
			sWhere+=",?";
			filter.addSearchValues(i, _pStatuses[i]);
		}
		sWhere +=")";
		filter.setWhere(sWhere);
		
		if(logger.isDebugEnabled())
			logger.debug("getContents: Where="+sWhere);
		
		// The merge happens after the status clause is set, so the caller's conditions, including
		// any start-date limit, are combined with it.
		if(_filter!=null)
			filter.mergeWith(_filter);
		
		// The folder's substance is cast to Channel, so this path requires a channel-backed
		// folder.
		Channel oChannel = (Channel) _folder.getSubstance();
		Documents docs = null;
		// The static switch chooses between DocumentsGetHelper and a DocumentMgr obtained from
		// DreamFactory; both receive the same channel and filter.
		if(Document.DOCUMENTS_GET_OPTIMIZE)
			docs = DocumentsGetHelper.getDocuments(oChannel, filter);
		else
		{
			DocumentMgr mgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
			docs = mgr.getDocuments(oChannel,filter);
		}
		aTimer.stop();
		if(logger.isDebugEnabled())
			logger.debug("getContents use ["+aTimer.getTime()+"]ms" +
				"\nSQL:"+docs.getFilter().toSQL());
		
		// An empty document set is reported as null, like a missing folder or an empty status
		// list.
		if(docs==null || docs.isEmpty())
			return null;
		return new PublishElementsCMSObjsImpl(docs);
	}
}
