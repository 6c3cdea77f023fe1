/*
 * Renders a single appendix record for the publisher. parse takes the Appendix that findObject
 * reads from the context's extra attributes under the APPENDIX key, which is the key
 * MaterialsTagParser fills for each record. It then either returns that record's count or hands
 * the record, the upper host and a return mode to WCMAppendixGenerator. getBeanInfo builds the
 * TRS_Material tag description once and keeps it in a static field shared by all instances, while
 * analyzeQuotes, clear and setTagItem do nothing beyond returning.
 */
package com.calbedor.mw.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.infra.common.WCMException;

import java.util.Map;

/**
 * 附件标签解析器
 */
public class MaterialTagParser implements ITagParser 
{
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
		throws WCMException
	{
		// Reports no template quotes; callers get null, not an empty array.
		return null;
	}

	/**
	 * Built on the first getBeanInfo call and reused afterwards by every instance of this class.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;	

	/**
	 * 获取标签Bean的描述信息
	 * @return TagBeanInfo
	 */
	public TagBeanInfo getBeanInfo()
	{
		if(m_sTagBeanInfo==null)
		{
			TagBeanAttrInfo tbai = null;
		
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_Material");
			tbi.setDesc("TRS_Material");
			// Attributes are added in the order below; the boolean-like ones are strings limited
			// to true or false, each with a default.
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOLINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true", "false"});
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
			tbai.setEnumValue(new String[]{"true", "false"});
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
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);				
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("UPLOAD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);				
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NAMEONLY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);				
			tbai.setEnumValue(new String[]{"true", "false"});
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
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);	
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("UPLOADONLY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true", "false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();	
			tbai.setName("AUTOFORMAT");
			tbai.setEnumValue(new String[]{"true","false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();	
			tbai.setName("AUTOFORMATTYPE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"HTML","HTMLValue","JAVASCRIPT","JS","XML","JSON"});
			tbai.setDefaultValue("HTML");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();	
			tbai.setName("RELATEDCOLUMN");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("IMAGEDIMENSIONSPATTERN");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// The field stays null until every attribute has been added to tbi.
			m_sTagBeanInfo = tbi;
		}
		return m_sTagBeanInfo;
	}

	public void clear()
	{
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
		// Throws error 234 when the context holds no APPENDIX object, so nothing below runs
		// without a host record.
		CMSObj oHost = findObject(_context);
		
		//可以获取到附件的记录总数
		Appendix oAppendix = (Appendix)oHost;

		// A field of #RECORDCOUNT, in any letter case, skips rendering and returns only the
		// _RECORDCOUNT attribute, ignoring every other attribute.
		if("#RECORDCOUNT".equalsIgnoreCase(_context.getAttribute("field"))) 
		{
			return new String[] {oAppendix.getNewAttributeValue("_RECORDCOUNT")};
		} 
		// Return mode: UPLOADONLY wins with 0, otherwise NAMEONLY picks 1, else 2; for example
		// UPLOADONLY=false with NAMEONLY=true gives 1, and both true gives 0.
		int nReturnMode = 2;
		if (_context.getAttribute("UPLOADONLY", false)) 
		{
			nReturnMode = 0;
		} 
		else 
		{
			nReturnMode = _context.getAttribute("NAMEONLY", false)? 
					1: 2;
		}

		//字段为fileName时，以上传模式输出附件的地址
		String sField = _context.getAttribute("FIELD");
		// This rewrite changes the context's own attribute map, so the generator reads FIELD as
		// _RECURL with UPLOAD on; nReturnMode was fixed above and is not affected.
		if("fileName".equalsIgnoreCase(sField)) {
			_context.getAttributes().put("FIELD", "_RECURL");
			_context.getAttributes().put("UPLOAD", "true");
		}		
		// The upper host is cast to IPublishContent; MaterialsTagParser sets it to null when its
		// own host is not content.
		return new String[] {WCMAppendixGenerator.generateAppendix(oAppendix, 
				(IPublishContent)_context.getUpperHost(), _context, nReturnMode)};
	}
	
	/**
	 * 查找当前节点对应的对象,返回实体信息
	 * @param _context PublishTagContext
	 * @return CMSObj
	 * @throws WCMException 
	 */
	protected CMSObj findObject(PublishTagContext _context)
		throws WCMException 
	{
		// Raw map from the context; the value under APPENDIX is cast to CMSObj, so a value of any
		// other type throws ClassCastException.
		Map hpApp = _context.getExtraAttributes();
		CMSObj object = (CMSObj) hpApp.get("APPENDIX");
		
		if(object==null)
			throw new WCMException(234,
					"Upper host object required in tag context!");
		return object;
	}

	public void setTagItem(TagItem _item) {
		
	}
}
