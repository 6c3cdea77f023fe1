/*
 * Renders a list of appendix records. parse loads Appendixes by the IDS attribute, keeps the upper
 * host when it is an IPublishContent, and passes itself to TagParseHelper.parse4List.
 * getNextRecordContext yields one record per call, reusing a single child context and map that
 * hold the current Appendix under APPENDIX, where MaterialTagParser.findObject reads it. It
 * returns null once the position reaches getRecordSize, and parse must run first to set the
 * records and context.
 */
package com.calbedor.mw.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

import java.util.HashMap;
import java.util.Map;

/**
 * 附件列表标签解析器
 * 根据ID获取将要被发布的附件列表对象
 *
 */
public class MaterialsTagParser extends BaseTagParser4List {

	/**
	 * Built lazily by getBeanInfo and shared by all instances.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;
	private IPublishContent m_oCurrContent;

	private Appendixes m_oAppendixes = null;
	
	// 当前序号起始值
	protected int m_nCurrNumber = 1;

	// 当前位置 从0开始，这会和记录位置一一 对应
	private int m_nCurrPos = 0;
	/**
	 * One context for every record: each getNextRecordContext call updates and returns this same
	 * object.
	 */
	private PublishTagContext m_nextRecordContext = null;
	/**
	 * Static name-to-number table, filled once in the static block below.
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();

	/**
	 * 获取标签Bean的描述信息
	 * @return TagBeanInfo
	 */
	public TagBeanInfo getBeanInfo() {

		if (m_sTagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;

			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_Materials");
			tbi.setDesc("TRS_Materials");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("IDS");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ORDER");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("MINWIDTH");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("MINHEIGHT");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			m_sTagBeanInfo = tbi;
		}

		return m_sTagBeanInfo;
	}

	/**
	 * Moves only the record index; m_nCurrNumber is untouched, so setStartPos(2) makes the first
	 * record returned index 2 with sequence number 1.
	 */
	public void setStartPos(int _nPos) {
		m_nCurrPos = _nPos;
	}

	public int getRecordSize() {
		return m_oAppendixes == null ? 0 : m_oAppendixes.size();
	}
	/**
	 * Single map reused across records; put replaces the previous APPENDIX entry each time.
	 */
	private Map hmAppendix = new HashMap();

	static {
		s_oAppendixTypeRegister.register("VIDEO", 50);
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 60);
	}

	/**
	 * 获取列表对象中下一个对象的标签解析上下文
	 * @return PublishTagContext
	 */
	public PublishTagContext getNextRecordContext()
			throws WCMException 
	{
		// Before parse, m_oAppendixes is null, so the size is 0 and this returns null without
		// touching the still-null context.
		if (m_nCurrPos >= getRecordSize()) 
			return null;
		try 
		{
			// The index advances before getAt runs, so the error message below reports the
			// position after this record.
			Appendix oAppendix = (Appendix) m_oAppendixes.getAt(m_nCurrPos++);
			IPublishElement publishElement = m_oCurrContent;
					
			// Sequence numbers count up from m_nCurrNumber, 1 by default, so the first three
			// records get 1, 2 and 3.
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(publishElement);

			hmAppendix.put("APPENDIX", oAppendix);
			m_nextRecordContext.setExtraAttributes(hmAppendix);

			return m_nextRecordContext;
		} 
		catch (Exception ex) 
		{
			throw new WCMException(220, 
					"Failed to get the tag context of next record at " + m_nCurrPos, ex);
		}
	}

	/**
	 * 对当前节点进行解析
	 * @param _context PublishTagContext
	 * @return String[]
	 * @throws WCMException
	 */
	public String[] parse(PublishTagContext _context) 
		throws WCMException 
	{
		// A tag without body children yields null and leaves all earlier state, positions
		// included, as it was.
		if (!_context.getTagItem().hasChildren())
			return null;

		if (!isValidate(_context)) 
			return null;
		
		// Neither m_nCurrPos nor m_nCurrNumber is reset here, so a second parse on this instance
		// continues from where the last one stopped.
		m_nextRecordContext = new PublishTagContext(_context,
				_context.getTagItem(), this);
		m_oAppendixes = (Appendixes) findObjects(_context);
		// The records are rendered for the content being published, which the appendix tags
		// need as their host.
		IPublishElement oHost = _context.getUpperHost();
		// Hosts that are not IPublishContent leave m_oCurrContent null, and each record then gets
		// null as its upper host.
		m_oCurrContent = oHost instanceof IPublishContent ? (IPublishContent) oHost : null;
				
		String[] results = TagParseHelper.parse4List(_context.getTagItem(),
				_context, this);
		
		return results;
	}

	protected CMSBaseObjs findObjects(PublishTagContext _context)
			throws WCMException {
		String sAppendixIds = _context.getAttribute("IDS");
		if (CMyString.isEmpty(sAppendixIds))
		{		
			return new Appendixes(null, 1, 1);
		}
		else
		{
			return Appendixes.findByIds(null, sAppendixIds);
		}
	}

	/**
	 * 对上下文验证<br>
	 * @param _context PublishTagContext
	 * @return boolean
	 */
	protected boolean isValidate(PublishTagContext _context) 
		throws WCMException 
	{
		// Always true here, so parse stops early only for a tag without children.
		return true;
	}

}
