/*
 * Renders the attachments of the document that hosts the current tag context. parse finds that
 * document, maps MODE to a type code through the static name register and picks a return mode from
 * UPLOADONLY and NAMEONLY. It then renders every attachment of that type through
 * WCMAppendixGenerator.generateAppendixes. When INDEX is zero or more, it instead fetches the list
 * from the AppendixMgr, optionally filters it by RELATEDCOLUMN and renders only the entry at that
 * index. getBeanInfo describes the tag's attributes and is built once for all instances.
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

/**
 * <p>
 * Title: 附件内容类
 * </p>
 * <p>
 * Description:取得文档所依赖的附件
 * </p>
 * 
 */
public class WCMTagParserAppendix implements ITagParser {
	// //////////////////////////////////////////////////////////////////////////
	// 附件类型解析
	private static NamesRegister s_oAppendixTypeRegister;
	static {
		// Maps upper-case MODE names to attachment type codes; getAppendixType falls back to 10,
		// the FILE code, for names not registered here.
		s_oAppendixTypeRegister = new NamesRegister();
		s_oAppendixTypeRegister.register("VIDEO", 50);
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 60);
	}

	// //////////////////////////////////////////////////////////////////////////
	// 成员

	/**
	 * 发布的文档引用
	 */
	private Document m_oDocument = null;

	/**
	 * 置标对象
	 */
	private TagItem m_tagItem = null;

	/**
	 * 取文档关联的附件信息的应用管理器
	 * 
	 * @return 附件管理器
	 */
	private AppendixMgr getAppMgr() {
		// Looked up through DreamFactory by the id AppendixMgr on each call rather than held in a
		// field.
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	/**
	 * 取类型值
	 * @return 类型值
	 */
	private int getAppendixType(PublishTagContext _context) {
		// MODE is upper-cased before the lookup, so pic and PIC both give 20; a missing MODE is
		// read as FILE, giving 10.
		String sMode = CMyString.showNull(_context
				.getAttribute("MODE"), "FILE")
				.toUpperCase();
		return s_oAppendixTypeRegister.lookup(sMode,
				10);
	}

	/**
	 * Attribute metadata for the tag, built on the first getBeanInfo call and then shared by every
	 * instance.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 返回元素对应置标的描述元数据
	 * @return 元数据描述
	 */
	public TagBeanInfo getBeanInfo() {
		// Each attribute gets a name, a type and, where listed, allowed values and a default; the
		// defaults here for MODE, INDEX, UPLOADONLY and NAMEONLY (FILE, -1, false, false) match
		// the fallbacks parse and getAppendixType use.
		if(s_TagBeanInfo==null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_APPENDIX");
			tbi.setDesc("TRS_APPENDIX");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			
			tbai = new TagBeanAttrInfo();
	        tbai.setName("MODE");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setEnumValue(new String[] {"PIC","FILE","LINK","ALL"});
	        tbai.setDefaultValue("FILE");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("INDEX");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbai.setDefaultValue("-1");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("AUTOLINK");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setEnumValue(new String[] {"true","false"});
	        tbai.setDefaultValue("true");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("TARGET");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setDefaultValue("_blank");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("EXTRA");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("BEGINHTML");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("ENDHTML");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("MEMO");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setEnumValue(new String[] {"true","false"});
	        tbai.setDefaultValue("true");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("BEGINMEMO");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("ENDMEMO");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("SEPERATOR");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("FIELD");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("UPLOAD");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("UPLOADONLY");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setEnumValue(new String[] {"true","false"});
	        tbai.setDefaultValue("false");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("NAMEONLY");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbai.setEnumValue(new String[] {"true","false"});
	        tbai.setDefaultValue("false");
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("WIDTH");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("HEIGHT");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("MINWIDTH");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("MINHEIGHT");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("RELATEDCOLUMN");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("WHERE");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("STARTPOS");
	        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
	        tbi.addAttrInfo(tbai);
	        
	        tbai = new TagBeanAttrInfo();
	        tbai.setName("IMAGEDIMENSIONSPATTERN");
	        tbai.setType(TagBeanAttrInfo.Type.STRING);
	        tbi.addAttrInfo(tbai);
	        
	        // Assigned once all attributes are added; later calls return this same object.
	        s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() {
		// Drops both references so the parser holds no document between uses; parse itself does
		// not call clear.
		if (m_tagItem != null)
			m_tagItem = null;

		if (m_oDocument != null) {
			m_oDocument = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		// 不处理
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Without a document host there is nothing to render and the tag yields null.
		m_oDocument = WCMTagParserHelper.findDocumentHost(_context);

		if (m_oDocument == null)
			return null;

		int nAppType = getAppendixType(_context);
		// INDEX picks one attachment by 0-based position, e.g. with 3 attachments INDEX=2 renders
		// the last and INDEX=3 returns null. A single entry is rendered against the context's
		// upper host, cast to IPublishContent.
		int nIndex = _context.getAttribute("INDEX", -1);

		// 返回模式：0 仅上传区域，1 仅名称，2 全部
		int nReturnMode = 2;
		// 若是上传模式
		if (_context.getAttribute("UPLOADONLY", false)) {
			// UPLOADONLY wins over NAMEONLY: when it is true the mode is 0; otherwise NAMEONLY
			// true gives 1 and false gives 2.
			nReturnMode = 0;
		} else {
			nReturnMode = _context.getAttribute("NAMEONLY",
					false) ? 1
					: 2;
		}
		// 需要解析所有的附件
		if (nIndex < 0) {
			// A negative INDEX, including the default -1, renders every attachment of the type as
			// one string; a null from the generator becomes a null result rather than an empty
			// array.
			String sResult = WCMAppendixGenerator.generateAppendixes(
					m_oDocument, nAppType, _context, nReturnMode);
			if (sResult == null)
				return null;
			return new String[] { sResult };
		}

		// 取全部附件
		Appendixes aApps = getAllAppendixes(_context, nAppType);
		// 没有对应索引的附件
		if (nIndex >= aApps.size())
			return null;

		// 生成附件代码
		return new String[] {
				WCMAppendixGenerator
						.generateAppendix(
								(Appendix) aApps.getAt(nIndex),
								(IPublishContent) _context.getUpperHost(),
								_context, nReturnMode)
				};
	}

	/**
	 * Used only on the INDEX path; it reads m_oDocument, so parse must have set it first.
	 */
	private Appendixes getAllAppendixes(PublishTagContext _context, int nAppType)
			throws WCMException {
		String sRelatedColumn = _context
				.getAttribute("RELATEDCOLUMN");
		// A blank RELATEDCOLUMN disables filtering, and every attachment of the type is returned.
		boolean bRelated = !CMyString.isEmpty(sRelatedColumn);

		Appendixes aApps = getAppMgr().getAppendixes(m_oDocument, nAppType);
		if (bRelated) // 根据关联字段过滤
		{
			// Walks backwards so that removing an entry does not shift the ones still to be
			// visited; null entries are kept, and of the rest only those whose related column
			// equals the attribute exactly remain.
			for (int n = aApps.size() - 1; n >= 0; n--) {
				Appendix appendix = (Appendix) aApps.getAt(n);
				if (appendix == null)
					continue;
				if (!sRelatedColumn.equals(appendix.getRelatedColumn()))
					aApps.remove(appendix, false);
			}
		}
		return aApps;
	}
}
