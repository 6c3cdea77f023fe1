/*
 * Lists related documents as a repeating tag. parse builds the field list, which is cached on the
 * tag item under the extra attribute SELECT, and fetches documents through RelNewsHelper. It wraps
 * them as publish elements and lets TagParseHelper.parse4List pull records through the callback
 * methods. Before each record is exposed, its folder is set from its FOLDERID property when that
 * value is positive, or to its original home otherwise. m_contents, m_nCurrPos and the shared
 * record context carry state between parse and those callbacks.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagRelNewsParser implements ITagParser, ITagParser4List {

	/**
	 * Columns selected for every query, always placed first and in this order.
	 */
	private static ArrayList DEFAULT_FIELDS = new ArrayList(16);

	/**
	 * Maps tag field names to the column names used in the select list. Mapped names skip the
	 * database column check.
	 */
	private static HashMap FIELDS_MAP = null;

	private TagItem m_tagItem = null;
	private IPublishElements m_contents;
	private int m_nCurrPos = 0;
	protected int m_nCurrNumber = 1;
	private PublishTagContext m_nextRecordContext = null;

	private static TagBeanInfo s_TagBeanInfo = null;

	static {
		// 默认的字段
		DEFAULT_FIELDS.add("DOCID");
		DEFAULT_FIELDS.add("DOCCHANNEL");
		DEFAULT_FIELDS.add("DOCSTATUS");
		DEFAULT_FIELDS.add("DOCTYPE");
		DEFAULT_FIELDS.add("DOCTITLE");
		DEFAULT_FIELDS.add("CRUSER");
		DEFAULT_FIELDS.add("CRTIME");
		DEFAULT_FIELDS.add("DOCFLAG");
		DEFAULT_FIELDS.add("TITLECOLOR");
		DEFAULT_FIELDS.add("DOCLINK");
		DEFAULT_FIELDS.add("DOCFILENAME");
		DEFAULT_FIELDS.add("DOCVERSION");
		DEFAULT_FIELDS.add("DOCRELTIME");
		DEFAULT_FIELDS.add("DOCPUBTIME");
		// 字段名称的转换
		FIELDS_MAP = new HashMap(3);
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	public TagRelNewsParser() {
	}

	/**
	 * Declares NUM, STARTPOS (default 0), TARGET (default _blank), MODE (USERDEF, KEYWORDS or ALL,
	 * default USERDEF), MULTISITE (default false), CHNLID and SORTBYRELTIME. The descriptor is
	 * built once and cached statically.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo type = null;
			TagBeanInfo tag = new TagBeanInfo();
			tag.setName("TRS_RELNEWS");
			tag.setDesc("TRS_RELNEWS");
			tag.setType(TagBeanInfo.BodyType.TAMPLATE);

			type = new TagBeanAttrInfo();
			type.setName("NUM");
			type.setType(TagBeanAttrInfo.Type.INTEGER);
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("STARTPOS");
			type.setType(TagBeanAttrInfo.Type.INTEGER);
			type.setDefaultValue("0");
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("TARGET");
			type.setType(TagBeanAttrInfo.Type.STRING);
			type.setDefaultValue("_blank");
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("MODE");
			type.setType(TagBeanAttrInfo.Type.STRING);
			type.setEnumValue(new String[] { "USERDEF", "KEYWORDS", "ALL" });
			type.setDefaultValue("USERDEF");
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("MULTISITE");
			type.setType(TagBeanAttrInfo.Type.STRING);
			type.setEnumValue(new String[] { "true", "false" });
			type.setDefaultValue("false");
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("CHNLID");
			type.setType(TagBeanAttrInfo.Type.STRING);
			tag.addAttrInfo(type);

			type = new TagBeanAttrInfo();
			type.setName("SORTBYRELTIME");
			type.setType(TagBeanAttrInfo.Type.STRING);
			tag.addAttrInfo(type);
			s_TagBeanInfo = tag;
		}
		return s_TagBeanInfo;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		return null;
	}

	public void setTagItem(TagItem item) {
		this.m_tagItem = item;
	}

	/**
	 * The contents collection is emptied but the reference is kept, and the positions are not
	 * reset.
	 */
	public void clear() {
		if (this.m_contents != null)
			this.m_contents.clear();
		if (this.m_nextRecordContext != null)
			this.m_nextRecordContext = null;
		if (m_tagItem != null) {
			this.m_tagItem = null;
		}
	}

	public String[] parse(PublishTagContext parsingContext)
			throws WCMException {
		Documents contents = RelNewsHelper.getDocuments(parsingContext,
				getSelectFields(parsingContext));
		// With no documents, parse returns null before any record context is created.
		if ((contents == null) || (contents.isEmpty()))
			return null;
		this.m_contents = new PublishElementsCMSObjsImpl(contents);

		// This context is shared by every record that getNextRecordContext hands out.
		this.m_nextRecordContext = new PublishTagContext(parsingContext,
				this.m_tagItem, this);
		return TagParseHelper.parse4List(this.m_tagItem, parsingContext, this);
	}

	public int getRecordSize() {
		return ((this.m_contents == null) ? 0 : this.m_contents.size());
	}

	public void setStartPos(int startPos) {
		this.m_nCurrPos = startPos;
	}

	public PublishTagContext getNextRecordContext() throws WCMException {
		if (this.m_nCurrPos >= getRecordSize()) {
			return null;
		}

		IPublishContent foContent = null;
		try {
			foContent = (IPublishContent) this.m_contents.get(this.m_nCurrPos++);

			// A missing FOLDERID reads as 0. Example: FOLDERID 0 makes the original home the
			// folder, while FOLDERID 12 looks up channel 12 and wraps it as the folder.
			int channelID = foContent.getSubstance().getPropertyAsInt("FOLDERID", 0);
			if (channelID > 0) {
				Channel channel = Channel.findById(channelID);

				foContent.setFolder((IPublishFolder) PublishElementFactory.makeElementFrom(channel));
			} else {
				foContent.setFolder(foContent.getOriginalHome());
			}

			// The shared context is overwritten, so a caller must use the returned context before
			// asking for the next one.
			this.m_nextRecordContext.setSequenceNumber(this.m_nCurrNumber++);
			this.m_nextRecordContext.setUpperHost(foContent);
		} catch (Exception e) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ this.m_nCurrPos, e);
		}

		return this.m_nextRecordContext;
	}

	/**
	 * Clears the upper host and returns the shared context without consuming a record. Returns
	 * null when no records remain.
	 */
	public PublishTagContext getDelegatedContext() {
		if (this.m_nCurrPos >= getRecordSize()) {
			return null;
		}

		this.m_nextRecordContext.setUpperHost(null);
		return this.m_nextRecordContext;
	}

	/**
	 * Consumes the next record into the given context. There is no end check here, so an
	 * out-of-range position surfaces as a wrapped WCMException.
	 */
	public PublishTagContext substantiateContext(PublishTagContext nextTagContext)
			throws WCMException {
		IPublishContent foContent = null;
		try {
			foContent = (IPublishContent) this.m_contents.get(this.m_nCurrPos++);

			int channelID = foContent.getSubstance().getPropertyAsInt("FOLDERID", 0);
			if (channelID > 0) {
				Channel channel = Channel.findById(channelID);

				foContent.setFolder((IPublishFolder) PublishElementFactory.makeElementFrom(channel));
			} else {
				foContent.setFolder(foContent.getOriginalHome());
			}

			nextTagContext.setSequenceNumber(this.m_nCurrNumber++);
			nextTagContext.setUpperHost(foContent);
		} catch (Exception e) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ this.m_nCurrPos, e);
		}

		return nextTagContext;
	}

	private String getSelectFields(PublishTagContext parsingContext) {
		// The first read is unsynchronized. The second read, inside the lock on the tag item,
		// ensures only one thread builds and stores the list. Every later parse of the same tag
		// item reuses the stored string.
		String select = this.m_tagItem.getExtraAttributeValue("SELECT");
		if (select == null) {
			synchronized (this.m_tagItem) {
				select = this.m_tagItem.getExtraAttributeValue("SELECT");
				if (select == null) {
					select = makeSelectFields(parsingContext);
					this.m_tagItem.setExtraAttribute("SELECT", select);
				}
			}

		}

		return select;
	}

	private String makeSelectFields(PublishTagContext parsingContext) {
		StringBuffer buf = new StringBuffer(256);

		List defaultFields = DEFAULT_FIELDS;
		// Assumes DEFAULT_FIELDS is non-empty; it always holds 14 names from the static block.
		buf.append(defaultFields.get(0));
		for (int i = 1; i < defaultFields.size(); ++i) {
			buf.append(',').append(defaultFields.get(i));
		}

		// Field names the tag refers to for TRS_DOCUMENT, as collected by TagParseHelper.
		ArrayList temp = TagParseHelper.makeSelectFields(this.m_tagItem,
				"TRS_DOCUMENT");
		DBManager dbMgr = DBManager.getDBManager();
		for (int i = 0; i < temp.size(); ++i) {
			String fieldName = (String) temp.get(i);
			if (CMyString.isEmpty(fieldName)) {
				continue;
			}
			// Uppercasing lets the checks against the uppercase default list and map keys match
			// regardless of how the template wrote the name.
			fieldName = fieldName.toUpperCase();

			if (defaultFields.contains(fieldName)) {
				continue;
			}
			// Example: "docfrom" becomes DOCFROM and is mapped to DOCSOURCE, which is appended
			// unchecked. An unmapped name is appended only if WCMDOCUMENT reports field info for
			// it. A null result or an exception drops it.
			String newFieldName = (String) FIELDS_MAP.get(fieldName);
			boolean isQualifiedField = true;
			if (newFieldName != null) {
				fieldName = newFieldName;
			} else {
				try {
					isQualifiedField = dbMgr.getFieldInfo("WCMDOCUMENT",
							fieldName) != null;
				} catch (Exception e) {
					isQualifiedField = false;
				}
			}

			if (isQualifiedField) {
				buf.append(',').append(fieldName);
			}
		}

		// Example result: "DOCID,DOCCHANNEL,...,DOCPUBTIME,DOCSOURCE".
		return buf.toString();
	}

}
