/*
 * Renders a single attachment inside an attachment loop. parse takes the attachment stored under
 * the key "APPENDIX" in the tag context's extra attributes, as
 * WCMTagParserXAppendixs.getNextRecordContext places it. It then either returns the record count
 * stored on that attachment or passes the attachment, the upper host and a mode built from
 * UPLOADONLY and NAMEONLY to WCMAppendixGenerator.generateAppendix. getBeanInfo describes the
 * accepted attributes once and caches them in a static field. analyzeQuotes, clear and setTagItem
 * do nothing.
 */
package com.calbedor.components.wcm.publish.tagparser;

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
import com.calbedor.infra.common.WCMException;

/**
 * TRS_XAPPENDIX标签处理类。
 * <p>
 * <b>1. </b>针对超级链接的配置。<br>
 * <blockquote>
 * <b>AUTOLINK</b> = 是否自动添加超级链接。取值 true/false。<br>
 * 默认为 true。<br>
 * 
 * <b>TARGET</b> = 超级链接的打开方式。<br>
 * 默认为 _blank。<br>
 * 
 * <b>EXTRA</b> = 超级链接的额外属性。
 * </blockquote> <br>
 * <p>
 * <b>2. </b>针对Html代码/备注的配置。<br>
 * <blockquote>
 * <b>MEMO</b> = 是否要包括备注。取值 true/false。<br>
 * 默认为 true。<br>
 * 
 * <b>BEGINMEMO</b> = 备注的前置Html代码。<br>
 * 
 * <b>ENDMEMO</b> = 备注的后置Html代码。<br>
 * 
 * <b>BEGINHTML</b> = 附件的前置Html代码。<br>
 * 
 * <b>ENDHTML</b> = 附件的后置Html代码。
 * </blockquote> <br>
 * <p>
 * <b>3. </b>针对附件对象的配置。<br>
 * <blockquote>
 * <b>FIELD</b> =<br>
 * 取值为"#RECORDCOUNT"时返回匹配的附件记录数。
 * 
 * <b>RELATEDCOLUMN</b> =<br>
 * 过滤与栏目相关的附件。
 * 
 * <b>IMAGEDIMENSIONSPATTERN</b> =<br>
 * 设置图片尺寸的表达模式。
 * </blockquote>
 */
public class WCMTagParserXAppendix implements ITagParser {
	/**
	 * Attribute metadata shared by every instance, built on the first getBeanInfo call and
	 * returned unchanged afterwards.
	 */
	protected static TagBeanInfo  m_sTagBeanInfo = null;
	 
	public TemplateQuote[] analyzeQuotes(IPublishFolder pFolder)
			throws WCMException {
		// Reports no template quotes for this tag.
		return null;
	}

	 
	public TagBeanInfo getBeanInfo() {
		if (m_sTagBeanInfo == null) {
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_XAPPENDIX");
			beanInfo.setDesc("TRS_XAPPENDIX");
			// The tag's body is ignored; all output comes from parse.
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);			

			// Attribute
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOLINK");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			// AUTOLINK is limited to true or false and defaults to true.
			attrInfo.setEnumValue(new String[]{"true", "false"});
			attrInfo.setDefaultValue( "true");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("_blank");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("BEGINHTML");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ENDHTML");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("MEMO");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("true");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("BEGINMEMO");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ENDMEMO");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			
            attrInfo = new TagBeanAttrInfo();
            // A FIELD value of "#RECORDCOUNT" makes parse return the loop's record count instead
            // of attachment markup.
            attrInfo.setName( "FIELD");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);			

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName( "UPLOAD");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);			

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName( "NAMEONLY");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setEnumValue( new String[]
                               { "true" , "false" });
            attrInfo.setDefaultValue( "false");
            beanInfo.addAttrInfo(attrInfo);	
                           
            attrInfo = new TagBeanAttrInfo();
            // WIDTH and HEIGHT are declared as integers.
            attrInfo.setName("WIDTH");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            beanInfo.addAttrInfo(attrInfo);	

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("HEIGHT");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            beanInfo.addAttrInfo(attrInfo);
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("WHERE");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);	
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("UPLOADONLY");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setEnumValue(new String[]{ "true" , "false" });
            attrInfo.setDefaultValue("false");
            beanInfo.addAttrInfo( attrInfo );
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("AUTOFORMAT");
            // AUTOFORMAT is limited to true or false and defaults to false.
            attrInfo.setEnumValue(new String[]{ "true", "false" });
            attrInfo.setDefaultValue("false");
            beanInfo.addAttrInfo( attrInfo );
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("AUTOFORMATTYPE");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            // AUTOFORMATTYPE accepts only these six values and defaults to HTML.
            attrInfo.setEnumValue(new String[]{ "HTML",
            		"HTMLValue", "JAVASCRIPT",
            		"JS", "XML",
            		"JSON"});
            attrInfo.setDefaultValue("HTML");
            beanInfo.addAttrInfo( attrInfo );  
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("RELATEDCOLUMN");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);	
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("IMAGEDIMENSIONSPATTERN");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);	
			// The cache is assigned only after every attribute has been added, so later calls skip
			// the whole build.
			m_sTagBeanInfo = beanInfo;
		}

		return m_sTagBeanInfo;
	}

	 
	/**
	 * Holds no state, so there is nothing to reset.
	 */
	public void clear() {
		;
	}

	 
	public String[] parse(PublishTagContext pContext) throws WCMException {
		// findObject throws if the loop did not supply an attachment, so the code below never sees
		// null.
		Appendix oAppendix = (Appendix) findObject(pContext);
		String	sFieldAttr	= pContext.getAttribute("field");
		// The value is compared case-insensitively. The returned text is the _RECORDCOUNT
		// attribute that the list parser sets on each kept attachment.
		if ("#RECORDCOUNT".equalsIgnoreCase(sFieldAttr)) { //获取匹配的记录数
			return new String[]{oAppendix.getNewAttributeValue("_RECORDCOUNT")};
		}
		// 0: 仅上传文件, 1: 仅名称, 2: 全部
		int nMode = 2;
		// UPLOADONLY takes priority over NAMEONLY: both true gives mode 0, only NAMEONLY gives 1,
		// and neither gives 2.
		if(pContext.getAttribute("UPLOADONLY", false)){
			nMode = 0;
		}else{
			nMode = pContext.getAttribute("NAMEONLY", false)
					? 1
					: 2;
		}
		// The upper host is cast to IPublishContent; the list parser sets it to the document's
		// publish content before each record.
		return new String[] { WCMAppendixGenerator.generateAppendix(oAppendix,
				(IPublishContent) pContext.getUpperHost(), pContext, nMode) };
	}

	protected CMSObj findObject(PublishTagContext pContext)
			throws WCMException {
		// The key "APPENDIX" must match the one the list parser writes into the extra attributes.
		CMSObj oAppendix = (CMSObj) pContext.getExtraAttributes().get(
				"APPENDIX");
		if (oAppendix == null)
			throw new WCMException(234,
					"Upper host object required in tag context!");
		return oAppendix;
	}

	 
	/**
	 * The tag item is not kept; parse reads everything from the context.
	 */
	public void setTagItem(TagItem pTagItem) {
		;
	}

}
