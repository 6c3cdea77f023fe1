/*
 * Renders the TRS_APPENDIX template tag by finding the document that hosts the tag and turning its
 * appendixes into markup. getBeanInfo builds the tag's attribute schema once and keeps it in a
 * static field shared by all instances. parse stores the host document in m_oDocument, maps MODE
 * to a numeric appendix type, and picks an output mode from UPLOADONLY and NAMEONLY. With a
 * negative INDEX it hands the whole document to WCMAppendixGenerator.generateAppendixes. Otherwise
 * it picks one entry from the list that getAllAppendixes fetches and filters by RELATEDCOLUMN.
 * getAllAppendixes reads m_oDocument, so it depends on parse having set it first, and clear drops
 * that state between uses.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

public class WCMTagParserAppendix implements ITagParser {
	/**
	 * Maps upper-case MODE names to the numeric appendix type codes passed to the appendix manager
	 * and generator; getAppendixType falls back to 10, the code registered for FILE, for any name
	 * not registered here.
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();
	static {
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 50);
	}
	/**
	 * Set at the start of each parse and read by getAllAppendixes, so it only holds a meaningful
	 * value from that point on; clear resets it to null.
	 */
	private Document m_oDocument = null;

	/**
	 * Stored by setTagItem and reset by clear; parse itself works from the runtime context
	 * instead.
	 */
	private TagItem m_tagItem = null;

	public WCMTagParserAppendix() {
	}

	/**
	 * Lazily built attribute schema; the first getBeanInfo call fills it, and every later call
	 * returns that same object.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * The defaults declared here (MODE=FILE, INDEX=-1, UPLOADONLY and NAMEONLY false) match the
	 * fallbacks that parse and getAppendixType use when they read the same attributes, so keep
	 * both sides in step when changing one.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo != null)
			return s_TagBeanInfo;

		TagBeanInfo tagBeanInfo = null;
		TagBeanAttrInfo tagBeanAttrInfo = null;
		tagBeanInfo = new TagBeanInfo();
		tagBeanInfo.setName("TRS_APPENDIX");
		tagBeanInfo.setDesc("TRS_APPENDIX");
		tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("MODE");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "PIC", "FILE", "LINK", "ALL" });
		tagBeanAttrInfo.setDefaultValue("FILE");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("INDEX");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		// -1 selects the branch in parse that renders every appendix; any value of 0 or more
		// selects a single appendix by its position.
		tagBeanAttrInfo.setDefaultValue("-1");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("AUTOLINK");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("true");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("TARGET");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setDefaultValue("_blank");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("EXTRA");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("BEGINHTML");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("ENDHTML");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("MEMO");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("true");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("BEGINMEMO");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("ENDMEMO");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("SEPERATOR");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("FIELD");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("UPLOAD");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("UPLOADONLY");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("NAMEONLY");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		// 图片专用属性
		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("WIDTH");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("HEIGHT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("MINWIDTH");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("MINHEIGHT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		// Read by getAllAppendixes: when non-empty, only appendixes whose related column equals
		// this text are kept for the INDEX branch of parse.
		tagBeanAttrInfo.setName("RELATEDCOLUMN");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("WHERE");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("STARTPOS");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		s_TagBeanInfo = tagBeanInfo;
		return s_TagBeanInfo;
	}

	/**
	 * Looks the manager up through the factory by id on every call rather than holding it in a
	 * field.
	 */
	private AppendixMgr getAppMgr() {
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	/**
	 * MODE is upper-cased before the lookup, so "pic" and "PIC" both give 20, while an
	 * unregistered value such as "VIDEO" gives the fallback 10.
	 */
	private int getAppendixType(PublishTagContext runtimeContext) {
		String sAppType = CMyString.showNull(runtimeContext.getAttribute("MODE"), "FILE").toUpperCase();

		return s_oAppendixTypeRegister.lookup(sAppType, 10);
	}

	@Override
	public void setTagItem(TagItem tagItem) {
		this.m_tagItem = tagItem;
	}

	/**
	 * Resets per-use state so a reused parser carries neither the previous tag item nor the
	 * previous document into the next parse.
	 */
	@Override
	public void clear() {
		if (this.m_tagItem != null) {
			this.m_tagItem = null;
		}
		if (this.m_oDocument != null) {
			this.m_oDocument = null;
		}
	}

	/**
	 * 分发所依赖的资源
	 * 
	 * @param publishHost
	 * @return 始终为null
	 */
	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder publishHost) {
		// This tag reports no quoted resources for the publishing host.
		return null;
	}

	/**
	 * TRS_APPENDIX变量属性： MODE: PIC or FILE or LINK or ALL, 附件类型，默认为FILE
	 * AUTOLINK:true or false,是否对下载链接自动生成超级链接，默认为true
	 * TARGET:目标窗口，默认为_blank EXTRA:其他超级链接属性值
	 * BEGINHTML:每个附件条目前面输出的内容 ENDHTML:每个附件条目后面输出的内容
	 * INDEX:只输出指定序号的附件，默认为-1，表示输出全部附件
	 * 示例：[#TRS_APPENDIX AUTOLINK=”true” TARGET=”_blank” EXTRA=”” BEGINHTML=”<li>” ENDHTML=”</li>”/]
	 */
	@Override
	public String[] parse(PublishTagContext runtimeContext) throws WCMException {
		// A null host means the tag is not being rendered for a document, so the tag produces no
		// output.
		m_oDocument = WCMTagParserHelper.findDocumentHost(runtimeContext);
		if (m_oDocument == null)
			return null;

		int nAppType = getAppendixType(runtimeContext);
		int nIndex = runtimeContext.getAttribute("INDEX", -1);
		// Output mode: 0 when UPLOADONLY is true, else 1 when NAMEONLY is true, else 2; UPLOADONLY
		// wins when both are set, and the initial 2 is overwritten by every branch.
		int nMode = 2;
		if (runtimeContext.getAttribute("UPLOADONLY", false)) {
			nMode = 0;
		} else if (runtimeContext.getAttribute("NAMEONLY", false)) {
			nMode = 1;
		} else {
			nMode = 2;
		}

		// With the default INDEX of -1, every appendix of the chosen type is rendered into one
		// string; a null result from the generator becomes a null result here.
		if (nIndex < 0) {
			String ret = WCMAppendixGenerator.generateAppendixes(m_oDocument, nAppType, runtimeContext, nMode);
			if (ret == null)
				return null;

			return new String[] { ret };
		} else {
			// Single-appendix path: the position counts within the type- and
			// RELATEDCOLUMN-filtered list, so with 3 matching appendixes INDEX=2 renders the last
			// one and INDEX=3 returns null.
			Appendixes apps = getAllAppendixes(runtimeContext, nAppType);
			if (nIndex >= apps.size())
				return null;

			// The upper host is cast to IPublishContent, so this branch requires the tag's upper
			// host to be publishable content; any other kind throws ClassCastException.
			String ret = WCMAppendixGenerator.generateAppendix((Appendix) apps.getAt(nIndex), (IPublishContent) runtimeContext.getUpperHost(),
					runtimeContext, nMode);
			return new String[] { ret };
		}
	}

	// 通过相关字段关联附件的实现
	// 按关联字段取指定文档的附件的方法
	private Appendixes getAllAppendixes(PublishTagContext runtimeContext, int appendixType) throws WCMException {
		Appendixes appendixes = null;
		String s = runtimeContext.getAttribute("RELATEDCOLUMN");
		// 1 when RELATEDCOLUMN holds text, 0 when it is null or empty; with 0 the manager's list
		// is returned unfiltered.
		int isRelated = (!CMyString.isEmpty(s)) ? 1 : 0;

		appendixes = getAppMgr().getAppendixes(m_oDocument, appendixType);
		if (isRelated != 0) {
			// Walks from the last entry to the first so that removing an entry does not shift the
			// positions of entries still to be visited; with 4 entries, removing index 2 leaves
			// indexes 1 and 0 unchanged.
			for (int i = (appendixes.size() - 1); i >= 0; --i) {
				Appendix appendix = (Appendix) appendixes.getAt(i);
				// Null entries are left in place, and an appendix whose related column is null
				// never equals s, so it is removed.
				if ((appendix != null) && (!(s.equals(appendix.getRelatedColumn())))) {
					appendixes.remove(appendix, false);
				}
			}
		}
		return appendixes;
	}
}
