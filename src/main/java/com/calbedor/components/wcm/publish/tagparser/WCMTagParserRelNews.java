/*
 * Parses the TRS_RELNEWS list tag, which outputs documents related to the document being
 * published. parse reads MODE, MULTISITE, CHNLID and NUM, asks DocumentMgr for related documents
 * using a column list built once and cached on the tag item, and may drop documents from other
 * channels. It then hands the loop to TagParseHelper.parse4List, which walks the records through
 * getRecordSize, getNextRecordContext, getDelegatedContext and substantiateContext. Those methods
 * share m_contents, m_nCurrPos, m_nCurrNumber and m_nextRecordContext, all filled by parse, so
 * setTagItem must come before parse and parse before the record calls.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * ITagParser for tag TRS_RelNews
 */
public class WCMTagParserRelNews implements ITagParser ,ITagParser4List {

	private static Logger logger = Logger.getLogger(WCMTagParserRelNews.class);

	/**
	 * Columns always selected. The first entry goes in without a table prefix and the rest get
	 * "WCMDocument.".
	 */
	private static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16);

	/**
	 * Maps field names used in child TRS_DOCUMENT tags to the WCMDocument column names they read.
	 */
	private static HashMap FIELDS_MAP ;
	private TagItem m_tagItem = null;
	private IPublishElements m_contents;
	/**
	 * Index of the next record in m_contents. Both getNextRecordContext and substantiateContext
	 * advance it.
	 */
	private int m_nCurrPos = 0;
	/**
	 * 1-based sequence number given to each record context. Neither setStartPos nor clear changes
	 * it.
	 */
	protected int m_nCurrNumber = 1;
	/**
	 * A single context is reused for every record, so each call overwrites the upper host and
	 * sequence number seen through earlier returned references.
	 */
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * 获取相关新闻时选择相关新闻模式的名字登录器
	 */
	private static NamesRegister s_oNameRegister;
	static {
		FIELDS_DEFAULT_LIST.add("DOCID");
		FIELDS_DEFAULT_LIST.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST.add("DOCTYPE");
		FIELDS_DEFAULT_LIST.add("DOCTITLE");
		FIELDS_DEFAULT_LIST.add("CRUSER");
		FIELDS_DEFAULT_LIST.add("CRTIME");
		FIELDS_DEFAULT_LIST.add("DocFlag");
		FIELDS_DEFAULT_LIST.add("TITLECOLOR");
		FIELDS_DEFAULT_LIST.add("DOCLINK");
		FIELDS_DEFAULT_LIST.add("DOCFILENAME");
		FIELDS_DEFAULT_LIST.add("DOCVERSION");
		FIELDS_DEFAULT_LIST.add("DOCRELTIME");
		FIELDS_DEFAULT_LIST.add("DOCPUBTIME");

		FIELDS_MAP = new HashMap(3);
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");

		// Mode names map to the numeric codes passed to getRelatedDocuments. parse passes 30, the
		// same code as USERDEF, as lookup's second argument.
		s_oNameRegister = new NamesRegister();
		s_oNameRegister.register("USERDEF", 30);
		s_oNameRegister.register("RELWORDS", 20);
		s_oNameRegister.register("KEYWORDS", 10);
		s_oNameRegister.register("ALL", 0);
	}
	
	private static TagBeanInfo s_TagBeanInfo = null;
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built on first call and then shared by every instance through the static field.
		if( s_TagBeanInfo == null ) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_RELNEWS");
			tbi.setDesc("TRS_RELNEWS");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);
			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_blank");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("MODE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] {"USERDEF","KEYWORDS","ALL"});
			tbai.setDefaultValue("USERDEF");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("MULTISITE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] {"true","false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("CHNLID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	/**
	 * Drops the fetched documents, shared context and tag item, but leaves m_nCurrPos and
	 * m_nCurrNumber as they are.
	 */
	public void clear() {
		if (m_contents != null)
			m_contents.clear();
		if (m_nextRecordContext != null)
			m_nextRecordContext = null;
		if (m_tagItem != null)
			m_tagItem = null;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		Document doc = null;
		IPublishElement upperHost = _context.getUpperHost();
		// The tag is accepted only when the upper host is a publish content.
		if (!(upperHost instanceof IPublishContent)) {
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserRelNews.class,
									"WCMTagParserRelNews.label1",
									"TRS_RELNEWS只能应用到文档上!当前对象是[")
							+ upperHost.getInfo() + "]");
		}
		// Passing the instanceof check is not enough: the substance must also be a Document, and a
		// failed cast is rethrown as WCMException.
		try {
			doc = (Document) upperHost.getSubstance();
		} catch (ClassCastException ex) {
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserRelNews.class,
									"WCMTagParserRelNews.label2",
									"TRS_RELNEWS只能应用到文档上!相关对象是：[")
							+ upperHost.getSubstance() + "]", ex);
		}

		// 获取相关新闻Mode
		String sMode = _context.getAttribute("MODE");
		// A missing or blank MODE becomes USERDEF. The value is trimmed before it is upper-cased
		// for lookup.
		if (sMode == null || (sMode = sMode.trim()).length() == 0) {
			sMode = "USERDEF";
		}
		int nGetRelateMode = s_oNameRegister.lookup(sMode.toUpperCase(),
				30);
		// 是否跨站
		boolean bMultiSite = _context.getAttribute("MULTISITE", false);
		String sChnlId = _context.getAttribute("CHNLID");
		int nChannelId = 0;
		// "SELF" (any case) picks the document's own channel, and a numeric string picks that
		// channel ID. An empty or unparseable value, such as "abc", leaves 0, which means no
		// channel filter.
		if ("SELF".equalsIgnoreCase(sChnlId)) {
			nChannelId = doc.getChannelId();
		} else {
			if (!CMyString.isEmpty(sChnlId)) {
				try {
					nChannelId = Integer.parseInt(sChnlId);
				} catch (Exception ex) {
					nChannelId = 0;
				}
			}
		}

		DocumentMgr documentMgr = null;
		documentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		// 获取要选择的Field集的字符串
		String sSelectFields = getSelectFields(_context);
		// Only rows matching DocStatus=10 and DocChannel>0 are fetched, with the cached select
		// list as the columns.
		WCMFilter filter = new WCMFilter("", "DocStatus=10 and DocChannel>0", "", sSelectFields);
		// NUM defaults to 20. A positive channel ID adds 30 more rows because the channel
		// filtering happens after the fetch; for example, NUM=10 with CHNLID=5 asks for 40 rows
		// and keeps those in channel 5.
		int nMaxNum = _context.getAttribute("NUM", 20);
		if (nChannelId > 0)
			nMaxNum += 30;
		filter.setMaxRowNumber(nMaxNum);
		Documents relateDocs = documentMgr.getRelatedDocuments(doc,
				nGetRelateMode, filter, true, bMultiSite);
		relateDocs.setMaxBufferSize(nMaxNum);
		if (nChannelId != 0) {// 去掉非指定频道的
			// Walks backwards so each removeAt leaves the indexes still to be visited unchanged.
			for (int i = relateDocs.size() - 1; i >= 0; i--) {
				Document tmpDoc = (Document) relateDocs.getAt(i);
				if (tmpDoc.getChannelId() != nChannelId) {
					relateDocs.removeAt(i, false);
				}
			}
		}
		m_contents = new PublishElementsCMSObjsImpl(relateDocs);

		// With no related documents the tag produces null instead of running the list template.
		if (m_contents == null || m_contents.isEmpty())
			return null;

		// The record context is created with this parser so that parse4List can call back into the
		// record methods.
		m_nextRecordContext = new PublishTagContext(_context, m_tagItem, this);
		String[] results = TagParseHelper.parse4List(m_tagItem, _context, this);
		return results;
	}

	public int getRecordSize() {
		return (m_contents == null) ? 0 : m_contents.size();
	}

	public void setStartPos(int _nPos) {
		m_nCurrPos = _nPos;
	}

	/**
	 * Returns null once every record is used. Otherwise it takes the next document, moves its
	 * folder back to its original home, and sets the shared context's sequence number and upper
	 * host.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if (m_nCurrPos >= getRecordSize()) {
			return null;
		}
		try {
			// 获取一个内容发布对象
			IPublishContent content = (IPublishContent) m_contents
					.get((m_nCurrPos++));
			content.setFolder(content.getOriginalHome());
			// 这里需要设定本内容发布对象的父发布对象
			// 设置子对象在循环中的序号信息
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(content);

		} catch (Exception ex) {
			// Any failure while preparing the record is reported as code 220 together with the
			// current position.
			throw new WCMException(220,
					("Failed to get the tag context of next record at " + m_nCurrPos),
					ex);
		}

		return m_nextRecordContext;
	}

	/**
	 * Hands out the shared context with its upper host cleared and does not advance the position;
	 * returns null once all records are used.
	 */
	public PublishTagContext getDelegatedContext() {
		if (m_nCurrPos >= getRecordSize())
			return null;
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	/**
	 * Does the same work as getNextRecordContext but fills the caller's context and checks no
	 * bound before reading m_contents.
	 */
	public PublishTagContext substantiateContext(PublishTagContext _tagConext)
			throws WCMException {
		try {
			// 获取一个内容发布对象
			IPublishContent content = (IPublishContent) m_contents
					.get((m_nCurrPos++));
			content.setFolder(content.getOriginalHome());
			// 这里需要设定本内容发布对象的父发布对象
			// 设置子对象在循环中的序号信息
			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(content);
		} catch (Exception ex) {
			throw new WCMException(220,
					("Failed to get the tag context of next record at " + m_nCurrPos),
					ex);
		}
		return _tagConext;
	}

	/**
	 * 获取选择的字段信息
	 */
	private String getSelectFields(PublishTagContext _tagContext) {
		// The list is looked up again under a lock on the tag item, so it is built and stored in
		// the SELECT extra attribute only once per tag item.
		String sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
		if (sSelectFields == null) {
			synchronized (m_tagItem) {
				sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
				if (sSelectFields == null) {
					sSelectFields = makeSelectFields(_tagContext);
					m_tagItem.setExtraAttribute("SELECT", sSelectFields);
				}
			}
		}
		return sSelectFields;
	}

	/**
	 * 生成"SELECT WCMDocument.ID,WCMDocument.CRTIME,WCMDocument.CRUSER, WCMDocument.DocTitle
	 * FROM.."语句中的 "SELECT WCMDocument.ID,WCMDocument.CRTIME,WCMDocument.CRUSER,
	 * WCMDocument.DocTitle "字串
	 * 
	 * @param _tagContext
	 *            TagContext
	 * 
	 * @return String
	 */
	private String makeSelectFields(PublishTagContext _tagContext) {
		// Produces, for example, "DOCID,WCMDocument.DOCCHANNEL,...,WCMDocument.DOCPUBTIME" from
		// the defaults, then appends the child TRS_DOCUMENT fields.
		String sSelectFields = (String) FIELDS_DEFAULT_LIST.get(0);
		int nSize = FIELDS_DEFAULT_LIST.size();
		for (int i = 1; i < nSize; i++) {
			sSelectFields = sSelectFields + ",WCMDocument."
					+ FIELDS_DEFAULT_LIST.get(i);
		}
		ArrayList listChildFields = TagParseHelper.makeSelectFields(
				m_tagItem, "TRS_DOCUMENT");
		String sFieldName, sMapField;
		DBManager dbMgr = DBManager.getDBManager();
		int nSize1 = listChildFields.size();
		for (int i = 0; i < nSize1; i++) {
			sFieldName = (String) listChildFields.get(i);
			// The default check is exact and case-sensitive and runs before mapping, so a field
			// named DOCFROM is appended as ",WCMDocument.DOCSOURCE".
			if (FIELDS_DEFAULT_LIST.indexOf(sFieldName) < 0) {
				sMapField = (String) FIELDS_MAP.get(sFieldName);
				if (sMapField != null)
					sFieldName = sMapField;
				try {
					// 判断指定字段是否存在
					if (dbMgr.getFieldInfo("WCMDOCUMENT",
							sFieldName) == null) {
						_tagContext.addWarning(
								I18NMessage
										.get(
												WCMTagParserRelNews.class,
												"WCMTagParserRelNews.label3",
												"TRS_DOCUMENT置标指定的Field[")
										+ sFieldName
										+ I18NMessage
												.get(
														WCMTagParserRelNews.class,
														"WCMTagParserRelNews.label4",
														"]在WCMDocument表中不存在！"));
						continue;
					}
				} catch (WCMException ex) {
					ex.printStackTrace();
					try {
						_tagContext
								.addWarning(I18NMessage
										.get(
												WCMTagParserRelNews.class,
												"WCMTagParserRelNews.label5",
												"获取指定的Field[")
										+ sFieldName
										+ I18NMessage
												.get(
														WCMTagParserRelNews.class,
														"WCMTagParserRelNews.label6",
														"]从WCMDocument表中发生异常！")
										+ CMyException.getStackTraceText(ex));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sSelectFields += ",WCMDocument." + sFieldName;
			}
		}
		return sSelectFields;
	}
}
