/*
 * Parses the TRS_APPENDIX tag. parse finds the document through the upper host: document content
 * gives it directly, and view-data content loads it by its metadata id. It then reads MODE, INDEX,
 * UPLOADONLY and NAMEONLY. A negative index renders all appendixes of the type through
 * WCMAppendixGenerator. Otherwise one appendix is picked from a list filtered by the WHERE and
 * RELATEDCOLUMN attributes. The document is held in an instance field between parse and
 * getAllAppendixes, and clear resets it. getBeanInfo builds the attribute description once and
 * keeps it in a static field.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

/**
 * 附件标签(TRS_APPENDIX)解析类
 */
public class WCMTagParserAppendix implements ITagParser {
	
	/**
	 * Maps MODE names to appendix type codes that are passed on to the generator and to
	 * AppendixMgr.
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();
	static {
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL",	50);
	}
	
	private Document m_oDocument = null;
	
	private TagItem m_tagItem = null;

	private AppendixMgr getAppMgr() {
		return (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
	}

	private int getAppendixType(PublishTagContext context) {
		// A missing MODE becomes "FILE", and upper-casing lets "pic" match "PIC". An unregistered
		// name falls back to 10, the same code as FILE.
		String sModeValue = CMyString.showNull(context.getAttribute("MODE"), "FILE").toUpperCase();
		return s_oAppendixTypeRegister.lookup(sModeValue, 10);
	}

	public void setTagItem(TagItem tag) {
		this.m_tagItem = tag;
	}

	/**
	 * Resets both per-parse fields so the instance holds nothing from the last tag.
	 */
	public void clear() {
		if(this.m_tagItem != null) {
			this.m_tagItem = null;
		}
		if(this.m_oDocument != null) {
			this.m_oDocument = null;
		}
	}

	/**
	 * No template quotes are reported for this tag.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		return null;
	}

	private Document getDocument(PublishTagContext oContext) throws WCMException {

		IPublishElement element = oContext.getUpperHost();

		// Document content already holds the Document as its substance.
		if (element instanceof PublishContentDocumentImpl) {
			return (Document) element.getSubstance();
		}
		// View data points to its document by metadata id, which is loaded with the field list
		// "DocId,DocVersion". Any other host gives null, and parse then returns null.
		if (element instanceof PublishContentViewDataImpl) {
			MetaViewData data = (MetaViewData) element.getSubstance();

			return Document.findById(data.getMetaDataId(), "DocId,DocVersion");
		}
		return null;
	}

	/**
	 * @param context [输入 /输出]标签解析上下文
	 * @return 解析结果，没有文档或附件时为null
	 */
	public String[] parse(PublishTagContext context) throws WCMException {

		// Stored in a field because getAllAppendixes reads it rather than taking it as a
		// parameter.
		m_oDocument = getDocument(context);

		if (m_oDocument == null)
			return null;

		// 第一步：取标签属性
		int appendixType = getAppendixType(context);
		// 输出方式：0 仅上传文件，1 仅名称，2 完整
		int nOutMode = 2;
		// -1 is the default, which selects the render-all branch below.
		int nIndex = context.getAttribute("INDEX", -1);

		// UPLOADONLY is checked first, so with both flags true the mode is 0, and NAMEONLY is not
		// read.
		boolean isUploadOnly = context.getAttribute("UPLOADONLY", false);
		if (isUploadOnly) {
			nOutMode = 0;
		} else {
			boolean isNameOnly = context.getAttribute("NAMEONLY", false);

			if (isNameOnly) {
				nOutMode = 1;
			}
		}

		// The whole appendix list is rendered into one string, and a null from the generator
		// becomes a null result.
		if (nIndex < 0) {
			String sContent = WCMAppendixGenerator.generateAppendixes(m_oDocument, appendixType, context, nOutMode);

			if (sContent == null)
				return null;
			return new String[]{sContent};
		} else {
			Appendixes oAppendixess = getAllAppendixes(context, appendixType);

			// Indexes are zero-based. With 3 appendixes, INDEX=2 gives the third and INDEX=3 gives
			// null.
			if (nIndex >= oAppendixess.size())
				return null;

			Appendix oAppendix = (Appendix) oAppendixess.getAt(nIndex);

			// The upper host is cast to IPublishContent for the generator.
			return new String[]{WCMAppendixGenerator.generateAppendix(oAppendix,
					(IPublishContent) context.getUpperHost(), context, nOutMode)};
		}
	}

	/**
	* 按标签的WHERE和RELATEDCOLUMN条件获取附件
	*/
	private Appendixes getAllAppendixes(PublishTagContext context,
			int appendixType) throws WCMException {
		WCMFilter oFilter = null;
		// A WHERE that is blank after trimming adds no filter.
		String sWhere = context.getAttribute("Where");
		if (sWhere != null && (sWhere = sWhere.trim()).length() > 0) {
			oFilter = new WCMFilter("", sWhere, "");
		}

		String relatedColumn = context.getAttribute("RELATEDCOLUMN");

		// WHERE "A=1" with RELATEDCOLUMN "x" gives "A=1 and  RelatedColumn=? " with x bound.
		// Without WHERE the clause is just " RelatedColumn=? ".
		if (!CMyString.isEmpty(relatedColumn)) {
			String sTmpWhere = "";
			if (oFilter != null) {
				sTmpWhere = sWhere + " and ";
			}
			sTmpWhere += " RelatedColumn=? ";
			oFilter = new WCMFilter("", sTmpWhere, "");
			oFilter.addSearchValues(relatedColumn);
		}
		// oFilter is null when neither attribute is given.
		return getAppMgr().getAppendixes(m_oDocument, appendixType, oFilter);
	}

	/**
	 * Tag description shared by all instances, built on first use.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 获取标签信息
	 */
	public TagBeanInfo getBeanInfo() {
		// The description is built only while the static field is still null, and the same object
		// is returned after that.
		if (s_TagBeanInfo == null) {

			TagBeanAttrInfo oAttrInfo = null;

			TagBeanInfo info = new TagBeanInfo();
			info.setName("TRS_APPENDIX");
			info.setDesc("TRS_APPENDIX");
			// The tag's body is ignored.
			info.setType(TagBeanInfo.BodyType.IGNORE);

			// 附件类型
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("MODE");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			// These values match the names registered for the appendix type lookup.
			oAttrInfo.setEnumValue(new String[]{"PIC", "FILE", "LINK", "ALL"});
			oAttrInfo.setDefaultValue("FILE");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("INDEX");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			// Matches the -1 default that parse uses for INDEX.
			oAttrInfo.setDefaultValue("-1");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("AUTOLINK");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setEnumValue(new String[]{"true", "false"});
			oAttrInfo.setDefaultValue("true");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("TARGET");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("_blank");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("EXTRA");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("BEGINHTML");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ENDHTML");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("MEMO");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setEnumValue(new String[]{"true", "false"});
			oAttrInfo.setDefaultValue("true");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("BEGINMEMO");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ENDMEMO");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SEPERATOR");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("FIELD");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("UPLOAD");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("NAMEONLY");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setEnumValue(new String[]{"true", "false"});
			oAttrInfo.setDefaultValue("false");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("UPLOADONLY");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setEnumValue(new String[]{"true", "false"});
			oAttrInfo.setDefaultValue("false");
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("WIDTH");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("HEIGHT");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			info.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("WHERE");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);
			
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("RELATEDCOLUMN");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			info.addAttrInfo(oAttrInfo);
			
			s_TagBeanInfo = info;
		}
		return s_TagBeanInfo;
	}
}
