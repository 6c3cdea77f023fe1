/*
 * Base parser for tags that list the documents before or after the document being published.
 * findObjects gets or creates one IPreNextDocuments handler per task context and asks it for the
 * current document's neighbours in its channel. It then picks the array slot given by the
 * subclass's getCurrMode, either MODE_PRE or MODE_NEXT. The list's select clause comes from
 * getSelectFields, which builds it once per tag item from a fixed set of default columns plus the
 * columns the tag names. Subclasses supply the mode and the tag name.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.IPreNextDocuments;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class BaseWCMTagParserPreNextDocuments extends
		BaseTagParser4List {

	private static Logger logger = Logger.getLogger(BaseWCMTagParserPreNextDocuments.class);

	/* 文档的默认显示字段 */
	public static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16);
	/* 文档字段的映射 字段-->字段 */
	public static HashMap FIELDS_MAP = null;
	static {
		// makeSelectFields starts the clause with element 0 and appends the rest in this order, so
		// these columns lead every select clause.
		FIELDS_DEFAULT_LIST.add("DOCID");
		FIELDS_DEFAULT_LIST.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST.add("DOCTYPE");
		FIELDS_DEFAULT_LIST.add("DOCTITLE");
		FIELDS_DEFAULT_LIST.add("CRUSER");
		FIELDS_DEFAULT_LIST.add("CRTIME");
		FIELDS_DEFAULT_LIST.add("DocFlag");
		FIELDS_DEFAULT_LIST.add("DocKind");
		FIELDS_DEFAULT_LIST.add("TITLECOLOR");
		FIELDS_DEFAULT_LIST.add("DOCLINK");
		FIELDS_DEFAULT_LIST.add("DOCFILENAME");
		FIELDS_DEFAULT_LIST.add("DOCVERSION");

		// Maps tag field names to WCMDOCUMENT columns; both DOCHTMLCON and DOCHTMLCONTENT resolve
		// to DOCPUBHTMLCON.
		FIELDS_MAP = new HashMap(3);
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	/**
	 * 缓存的本标签解析器需要的Bean信息.
	 */
	protected static TagBeanInfo s_TagBeanInfo = null;

	public BaseWCMTagParserPreNextDocuments() {

	}

	/**
	 * 返回本标签解析器需要的Bean信息.
	 * 
	 * @return 本标签解析器需要的Bean信息.
	 */
	public TagBeanInfo getBeanInfo() {
		// Built on the first call, using this instance's getCurrTagName, and returned from the
		// static field afterwards.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo attr = null;
			// 本标签需要的标签bean对象.
			TagBeanInfo tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName(this.getCurrTagName());
			tagBeanInfo.setDesc(I18NMessage.get(
					BaseWCMTagParserPreNextDocuments.class,
					"BaseWCMTagParserPreNextDocuments.label1", "获取前后文档"));
			tagBeanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

			// 增加文档在数据库中的偏移量属性.
			attr = new TagBeanAttrInfo();
			attr.setName("STARTPOS");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			// STARTPOS is the only attribute given a default here, "0"; NUM, SELECT and WHERE have
			// none.
			attr.setDefaultValue("0");

			tagBeanInfo.addAttrInfo(attr);
			// 增加文档个数属性.
			attr = new TagBeanAttrInfo();
			attr.setName("NUM");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBeanInfo.addAttrInfo(attr);

			// 增加SQL检索字段属性.
			attr = new TagBeanAttrInfo();
			attr.setName("SELECT");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attr);

			// 增加SQL的查询条件
			attr = new TagBeanAttrInfo();
			attr.setName("WHERE");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attr);

			s_TagBeanInfo = tagBeanInfo;

		}
		return s_TagBeanInfo;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#findObjects(PublishTagContext)
	 */
	protected CMSBaseObjs findObjects(PublishTagContext tagContext)
			throws WCMException {

		// A preview of an element with no id yet (0 or less), or whose substance is in add mode,
		// has no stored neighbours, so an empty list is returned.
		boolean bPreview = tagContext.isPreview()
				&& (tagContext.getPageElement().getId() <= 0 || tagContext
						.getPageElement().getSubstance().isAddMode());

		// if（解析页面为预览时！）
		if (bPreview)
			return new Documents(null);

		PublishTaskContext pageContext = tagContext.getPageContext()
				.getTaskContext();

		// The handler is cached in the task context under this key, so the previous and next tags
		// of the same task use the same instance.
		String key = "IPreNextDocuments";
		IPreNextDocuments pnHander = (IPreNextDocuments) pageContext
				.getCachObject(key);

		if (pnHander == null) {
			pnHander = new PreNextDocumentsImpl();
			pageContext.putInCache(key, pnHander);
		}

		IPublishContent oPublishObj = (IPublishContent) tagContext
				.getUpperHost();
		IPublishFolder oPublishFolder = oPublishObj.getFolder();

		// For modal values other than 1 and 3, the neighbours come from the document's original
		// home folder instead of the folder it is published in.
		if (oPublishObj.getModal() != 1
				&& oPublishObj.getModal() != 3) {
			oPublishFolder = oPublishObj.getOriginalHome();
		}

		// The chosen folder is stored in the inherited field before the lookup runs.
		this.m_oCurrFolder = oPublishFolder;

		Channel oChannel = (Channel) oPublishFolder.getSubstance();

		// NUM defaults to 1. WHERE is passed to the handler unchanged and may be null.
		int count = tagContext.getAttribute("NUM", 1);

		String where = tagContext.getAttribute("where");

		Documents[] documents = pnHander.getPreNextDocuments(oChannel,
				(Document) oPublishObj.getSubstance(), count, where);

		Documents preObjects = null;
		if (documents != null) {
			// getCurrMode indexes the handler's result, 0 for previous and 1 for next. The select
			// clause is attached only to the chosen list.
			preObjects = documents[this.getCurrMode()];
			preObjects.setSelect(getSelectFields(tagContext));
		} else {
			// When the handler returns no result, an empty list without a select clause is
			// returned.
			preObjects = new Documents(null);
		}

		return preObjects;
	}

	protected abstract int getCurrMode();

	/**
	 * 获取置标名称.
	 * 
	 * @return String.
	 */
	protected abstract String getCurrTagName();

	public static final int MODE_PRE = 0;

	public static final int MODE_NEXT = 1;

	/**
	 * 判断用来进行发布的父对象是否合法:只有文档才合法.
	 * 
	 * @return true|false
	 */
	protected boolean isValidate(PublishTagContext tagContext)
			throws WCMException {
		// Returns false unless the upper host's substance is a Document, for example when the page
		// being published is a channel.
		IPublishElement oPublishObj = tagContext.getUpperHost();
		if (!(oPublishObj.getSubstance() instanceof Document)) {
			return false;
		}
		return true;
	}

	/**
	 * 获取输出的Select字段值. <BR>
	 * 结果缓存在置标对象中。
	 * 
	 * @return SELECT字段值
	 */
	protected String getSelectFields(PublishTagContext tagContext) {
		TagItem tagItem = tagContext.getTagItem();
		String sSelectFields = tagItem.getExtraAttributeValue("SELECT");
		// Double-checked: the unlocked read skips the lock once the clause is stored. The second
		// read, under the tag item's monitor, stops two threads from each building and storing it.
		if (sSelectFields == null) {
			synchronized (tagItem) {
				sSelectFields = tagItem.getExtraAttributeValue("SELECT");
				if (sSelectFields == null) {
					sSelectFields = makeSelectFields(tagContext);
					if (logger.isDebugEnabled())
						logger.debug("SelectFields:" + sSelectFields);
					tagItem.setExtraAttribute("SELECT", sSelectFields);
				}
			}
		}
		return sSelectFields;
	}

	/**
	 * 获取检索SQL字段值.
	 * 
	 * @return SQL语句中的选择字段
	 */
	private String makeSelectFields(PublishTagContext tagContext) {
		// Starts with all defaults joined by commas, giving "DOCID,DOCCHANNEL,...,DOCVERSION".
		String sFields = (String) FIELDS_DEFAULT_LIST.get(0);
		for (int i = 1, len = FIELDS_DEFAULT_LIST.size(); i < len; i++) {
			sFields += ("," + FIELDS_DEFAULT_LIST.get(i));
		}

		// 解析标签，获取其中指定的字段
		ArrayList fields = TagParseHelper.makeSelectFields(tagContext
				.getTagItem(), "TRS_DOCUMENT");
		// 根据列表中的字段是否属于额外字段更新替换sql语句的列表信息
		DBManager dbm = DBManager.getDBManager();
		for (int i = 0, iSize = fields.size(); i < iSize; i++) {
			String sField = (String) fields.get(i);
			// The default check uses the tag's field name before mapping, with an exact,
			// case-sensitive match, so "DOCID" is skipped but "docid" is processed.
			if (FIELDS_DEFAULT_LIST.indexOf(sField) < 0) {
				String tempField = (String) FIELDS_MAP.get(sField);
				if (tempField != null) {
					sField = tempField;
				}
				try {
					// Example: DOCFROM maps to DOCSOURCE and is appended only if WCMDOCUMENT has
					// that column. A missing column adds a warning and is left out of the clause.
					if (dbm.getFieldInfo("WCMDOCUMENT", sField) != null) {
						sFields += ("," + sField);
					} else {
						tagContext
								.addWarning(I18NMessage
										.get(
												BaseWCMTagParserPreNextDocuments.class,
												"BaseWCMTagParserPreNextDocuments.label2",
												"TRS_DOCUMENT置标指定的Field[")
										+ sField
										+ I18NMessage
												.get(
														BaseWCMTagParserPreNextDocuments.class,
														"BaseWCMTagParserPreNextDocuments.label3",
														"]在WCMDocument表中不存在！"));
					}
				} catch (WCMException e) {
					// If the column check itself fails, a warning with the stack trace is added
					// and the field is still appended.
					e.printStackTrace();
					try {
						tagContext
								.addWarning(I18NMessage
										.get(
												BaseWCMTagParserPreNextDocuments.class,
												"BaseWCMTagParserPreNextDocuments.label4",
												"获取指定的Field[")
										+ sField
										+ I18NMessage
												.get(
														BaseWCMTagParserPreNextDocuments.class,
														"BaseWCMTagParserPreNextDocuments.label5",
														"]从WCMDocument表中发生异常！")
										+ CMyException.getStackTraceText(e));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					sFields += ("," + sField);
				}
			}
		}

		return sFields;
	}

}
