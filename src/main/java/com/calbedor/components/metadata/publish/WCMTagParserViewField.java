/*
 * Resolves one metadata view field as a tag's host and renders its properties into published
 * output. findHost takes the field from the enclosing host: either the field itself, or a document
 * or view combined with the tag's id attribute, looked up through the cached definition manager.
 * Normal property names go through parseHostNormalProperty with optional JS, HTML or Java
 * escaping. The three registered special names map to int ids that parseHostSpecialProperty
 * switches on. The _HTML case builds the field's template HTML, reads it as a tag document and
 * parses it again in a new publish context built around the field.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.web.HTMLMaker;
import com.calbedor.components.metadata.web.HTMLMakerFactory;
import com.calbedor.components.metadata.web.impl.FieldTemplateFactory;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 视图字段置标解析器
 * 
 * 功能如下：
 *   1.输出视图字段的属性
 *   2.输出字段的完整名称（物理表名.字段名）
 *   3.输出字段的枚举值
 *   4.输出字段的html内容
 * 
 */
public class WCMTagParserViewField extends TagParserContentBase {
	
	private static Logger logger = Logger.getLogger(WCMTagParserViewField.class);
	
	/** 输出视图字段的完整名称：物理表名.字段名 */
	private static final int FULL_FIELD_NAME = 1;
	
	/** 输出视图字段上的枚举值 */
	private static final int ENUM_VALUE = 2;
	
	/**
	 * Id for rendering the field's HTML through buildFieldHtml; the three ids must stay distinct
	 * because registerHostSpecialProperties maps tag names onto them.
	 */
	private static final int _HTML = 3;	
	
	/**
	 * Definition cache manager, obtained from the object factory when the parser is created;
	 * findHost uses it to look up a field by view id and field name.
	 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = 
		(IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	
	@Override
	protected CMSObj findHost(PublishTagContext context) throws WCMException{
		// m_host, inherited from the base class, skips the lookup once a host is already set.
		if (m_host != null){
			return m_host;
		}
		CMSObj oUpperHost = context.getUpperHost().getSubstance();
		if(oUpperHost instanceof MetaViewField){
			return oUpperHost;
		}
		MetaView oView = null;
		// A document's kind id is used as its view id; a document whose view is missing raises an
		// error instead of yielding a null host.
		if (oUpperHost instanceof Document){
			Document doc = (Document)oUpperHost;
			oView = MetaView.findById(doc.getKindId());
			if (oView == null){
				throw new WCMException("当前文档关联的视图不存在！[DocId=" + doc.getId() + ",ViewId=" + 
						doc.getKindId() + "]");
			}
		}else if (oUpperHost instanceof MetaView){
			oView = (MetaView)oUpperHost;
		}
		// Any other kind of upper host leaves oView null, so null is returned and every property
		// parser below returns null as well.
		if (oView != null){
			String sFieldName = context.getAttribute("id");
			if (CMyString.isEmpty(sFieldName)){
				throw new WCMException(I18NMessage.get(WCMTagParserViewField.class,"WCMTagParserViewField.label1","使用场景不正确，没有指定视图的字段名称[id]属性"));
			}
			// Example: a view with id 5 and a tag with id="Title" returns the cached field for
			// view 5 and name Title.
			return m_oDataDefCacheMgr.getMetaViewField(oView.getId(), sFieldName);
		}else{
			return null;
		}
	}

	@Override
	protected String[] parseHostNormalProperty(String sMacroProperty,
			PublishTagContext m_context) throws WCMException {
		CMSObj oHost = findHost(m_context);
		if(oHost != null && oHost instanceof MetaViewField){
			String sPropValue = "";
			// sMacroProperty must be non-empty, since its first character is read. A leading #
			// reads a raw attribute by the remaining name, so "#Label" reads attribute Label;
			// other names use the typed property accessor.
			if(sMacroProperty.charAt(0) == '#'){
				sMacroProperty = sMacroProperty.substring(1);
				sPropValue = oHost.getAttributeValue(sMacroProperty);
			}
			else{
				sPropValue = oHost.getPropertyAsString(sMacroProperty);
			}
			
			// DoubleFilter applies whichever escaper is chosen a second time.
			boolean bDoubleFilter = m_context.getAttribute("DoubleFilter", false);
			
			// At most one filter applies, checked in the order JS, HTML, Java; each is enabled
			// when its attribute is "true" in any case, or "1".
			String sFilterForHTML = m_context.getAttribute("filterForHTML");
			String sFilterForJs = m_context.getAttribute("filterForJs");
			String sFilterForJava = m_context.getAttribute("filterForJava");
			
			// 未指定任何过滤属性时不做过滤
			if ("true".equalsIgnoreCase(sFilterForJs) || "1".equals(sFilterForJs)){
				sPropValue = CMyString.filterForJs(sPropValue);
				if ( bDoubleFilter ){
					sPropValue = CMyString.filterForJs(sPropValue);
				}
			}else if ("true".equalsIgnoreCase(sFilterForHTML) || "1".equals(sFilterForHTML)){
				sPropValue = CMyString.filterForHTMLValue(sPropValue);
				if ( bDoubleFilter ){
					sPropValue = CMyString.filterForHTMLValue( sPropValue );
				}
			}else if ("true".equalsIgnoreCase(sFilterForJava) || "1".equals(sFilterForJava)){
				sPropValue = CMyString.filterForJava(sPropValue);
				if ( bDoubleFilter ){
					sPropValue = CMyString.filterForJava( sPropValue );
				}
			}
			return new String[]{sPropValue};
		}else{
			return null;
		}

	}

	@Override
	protected String[] parseHostSpecialProperty(int iPropertyId,
			PublishTagContext m_context) throws WCMException {
		CMSObj oHost = findHost(m_context);
		if(oHost != null && oHost instanceof MetaViewField){
			MetaViewField oViewField = (MetaViewField)oHost;
			// The owning view supplies the table name; if it cannot be found, every special
			// property yields null.
			MetaView oView = MetaView.findById(oViewField.getViewId());
			if (oView == null){
				return null;
			}
			switch(iPropertyId){
			case FULL_FIELD_NAME:
				// Example: a true table name T and a field named Title give "T.Title".
				String sTableName = oView.getTrueTableName();
				return new String[]{sTableName + "." + oViewField.getName()};
			case ENUM_VALUE:
				String enmValue=oViewField.getEnmValue();
				// filterForJs为true时只做一次js过滤
				boolean filterForJs=m_context.getAttribute("filterForJs",false);
				if(filterForJs){
					return new String[]{CMyString.filterForJs(enmValue)};
				}
				// Without filterForJs the value is always HTML-escaped at least once, whatever
				// filterForHTML says.
				enmValue=CMyString.filterForHTMLValue(enmValue);

				// 除非filterForHTML明确为false或0，否则再做一次HTML转义
				String filterForHtml=m_context.getAttribute("filterForHTML");
				if("false".equalsIgnoreCase(filterForHtml) || "0".equals(filterForHtml)){
					return new String[]{enmValue};
				}
				return new String[]{CMyString.filterForHTMLValue(enmValue)};
				
			// buildFieldHtml calls findHost again and returns null if the host is not a field.
			case _HTML: return new String[]{buildFieldHtml(m_context)};
			default :
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	protected void registerHostSpecialProperties() {
		// Each name registered here needs a matching case in parseHostSpecialProperty, or it falls
		// to the default and yields null.
		registerHostSpecialProperty("FULLFIELDNAME", FULL_FIELD_NAME);
		registerHostSpecialProperty("ENMVALUE", ENUM_VALUE);
		registerHostSpecialProperty("_HTML", _HTML);
	}

	public TagBeanInfo getBeanInfo() {
		return null;
	}

	/**
	 * 生成字段的html内容
	 * @param context
	 * @return
	 */
	private String buildFieldHtml(PublishTagContext context) throws WCMException {
		CMSObj oHost = findHost(context);
		if(oHost == null|| oHost instanceof MetaViewField == false)
			{
			return null;
			}
		MetaViewField oViewField = (MetaViewField)oHost;
		// The HTML maker is chosen by the field's type and is given both the field and a template
		// whose type comes from getTemplateType.
		HTMLMaker hm = HTMLMakerFactory.getHTMLMaker(oViewField.getType());
		hm.setViewField(oViewField);
		
		String sTemplType = getTemplateType(context);
		hm.setFieldTemplate(FieldTemplateFactory.getFieldTemplate(sTemplType));
		String sHtml = hm.makeHTML();
		
		TagDocument oDoc = null;
		try{
			// The generated HTML is itself tag markup, so it is read into a tag document to expand
			// the tags nested in it. A read failure or a null document is rethrown as WCMException
			// naming the field.
			oDoc = TagDocumentReader.read(sHtml);
		}catch(Exception _ex){
			throw new WCMException(I18NMessage.get(WCMTagParserViewField.class,"WCMTagParserViewField.label2","读取视图字段[") + oViewField + I18NMessage.get(WCMTagParserViewField.class,"WCMTagParserViewField.label3","]模板失败"), _ex);
		}
		if(oDoc == null){
			throw new WCMException(I18NMessage.get(WCMTagParserViewField.class,"WCMTagParserViewField.label2","读取视图字段[") + oViewField + I18NMessage.get(WCMTagParserViewField.class,"WCMTagParserViewField.label3","]模板失败"));
		}
		java.util.List ties = oDoc.getItems();
		// A task context with null arguments and a page context around the field's publish element
		// make the field the upper host for the nested tags, separate from the outer page's
		// context.
		PublishTaskContext oTaskContext = new PublishTaskContext(null,null);
		IPublishElement oPublishElement = PublishElementFactory.makeElementFrom(oViewField);
		PublishPageContext oPageContext = new PublishPageContext(oPublishElement,oTaskContext);
		PublishTagContext oNewTagContext = new PublishTagContext(oPageContext);
		// Only the first string of the parsed result is returned.
		return TagParseHelper.parseItems(ties,oNewTagContext)[0];
	}

	// 获取字段模板类型，未指定时从外层置标查找type属性，默认为addedit
	private String getTemplateType(PublishTagContext context){
		
		// A type attribute on this tag itself takes precedence.
		String type=context.getAttribute("type");
		if(type==null){
			// Walks up the ancestors. The loop stops at the first of the two named list tags that
			// carries type, but otherwise type keeps the value read from the last ancestor
			// visited. Example: an ancestor with type="detail" that is not a named list tag, under
			// a root without type, leaves type null, so "addedit" is used.
			for(TagItem parent=context.getTagItem().getParent();
					parent!=null;
					parent=parent.getParent()){
				type=parent.getAttribute("type");
				if(type!=null && ("TRS_VIEWFIELDS".equals(parent.getName()) || "TRS_XVIEWFIELDGROUPFIELDS".equals(parent.getName()))){				
					break;
				}
			}
		}
		
		return type!=null ? type : "addedit";
	}
}
