/*
 * Expands a TRS_INFOVIEWHELPER tag into a single output string, choosing the branch from the
 * upper-cased FIELD attribute. The resource and linked-enum branches read state that form
 * publishing has put in the context's extra attributes: the resource map, the host id and the
 * current InfoView. Both enum branches first render the tag's child items through TagParseHelper
 * and then convert that text with InfoViewEnumHelper, so nested tags are resolved before
 * conversion. The action branches emit script that calls onSubmit, onReset, onCancel and
 * CTRSButtons, so the published page must provide them.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.config.EnumsConfig;
import com.calbedor.components.infoview.config.InfoViewEnumHelper;
import com.calbedor.components.infoview.config.LinkedEnumCreator;
import com.calbedor.components.infoview.helper.InfoViewTemplateHelper;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析表单辅助信息
 * 
 * 1.exam: TRS_INFOVIEWHELPER field="RESOURCE" type="" 
 *    注：type取值范围："js,css,form"，默认为"js,css,form"
 * 2.exam: TRS_INFOVIEWHELPER field="ENUM" key=""...
 *    注：TRSHTML间提供用于获取枚举的对象，传入Key值，便生成返回枚举组合脚本；
 *       splitBy，分割项分隔符，默认为","
 *       valueSplitBy, 显示值分隔符，默认为"~"
 *       key=具体的枚举项在枚举集合中的路径；
 * 3.exam: TRS_INFOVIEWHELPER field="VALID"
 *    注：返回验证信息容器ID(validMessageContainer)；
 * 4.exam: TRS_INFOVIEWHELPER field="ACTIONS" default="submit,reset,cancel,..."
 *    注：生成BBar按钮
 * 5.exam: TRS_INFOVIEWHELPER field="ACTION" type="submit"
 *    注：返回按钮对应的脚本调用
 */
public class TagParserInfoViewHelper implements ITagParser
{


	/**
	 * Shared by all instances and filled once, on the first getBeanInfo call.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Describes the tag to the parser framework: the body is ignored, FIELD is required and the
	 * other seven string attributes are optional. Later calls return the cached object.
	 */
	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{

			// 生成TagBeanInfo
			TagBeanInfo aInfo = null;
			aInfo = new TagBeanInfo();
			aInfo.setName("TRS_INFOVIEWHELPER");
			aInfo.setDesc("TRS_INFOVIEWHELPER");
			aInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// 设置标签属性
			// FIELD
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setDesc("FIELD");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(true);
			aInfo.addAttrInfo(attrInfo);

			// TYPE
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TYPE");
			attrInfo.setDesc("TYPE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// DEFAULT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("DEFAULT");
			attrInfo.setDesc("DEFAULT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// SPLITBY
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SPLITBY");
			attrInfo.setDesc("SPLITBY");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// VALUESPLITBY
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("VALUESPLITBY");
			attrInfo.setDesc("VALUESPLITBY");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// KEY
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("KEY");
			attrInfo.setDesc("KEY");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// FILE
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FILE");
			attrInfo.setDesc("FILE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);
			
			//ENCODING
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ENCODING");
			attrInfo.setDesc("ENCODING");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);
			
			s_TagBeanInfo = aInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * No per-tag state is kept here; parse reads everything through its context, so setTagItem and
	 * clear have nothing to store or reset.
	 */
	public void setTagItem(TagItem tagItem)
	{
		// do nothing

	}

	public void clear()
	{
		// do nothing
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder pf)
			throws WCMException
	{
		return null;
	}

	/**
	 * FIELD counts as RESOURCE when absent and is compared upper-cased, so field="enum" and
	 * field="ENUM" behave alike. An unmatched FIELD returns null rather than an empty array.
	 */
	public String[] parse(PublishTagContext context) throws WCMException
	{
		String field = CMyString.showNull(
				context.getAttribute("FIELD"), "RESOURCE");
		field = field.toUpperCase(); // 统一为大写
		if (field.equals("RESOURCE"))
			return parseResource(context);
		else if (field.equals("ENUM"))
			return parseEnum(context);
		else if (field.equals("LINKEDENUM"))
			return parseLinkedEnum(context);
		else if (field.equals("ACTIONS"))
			return parseActions(context);
		else if (field.equals("ACTION"))
			return parseAction(context);
		else if (field.equals("VALID"))
			return new String[] { "validMessageContainer" };
		else if(field.equalsIgnoreCase("CHNL_RELATED_ENUM"))
		{
			return parseChnlRelatedEnum(context);
		}
		return null;
	}

	/* 指定频道的复式枚举选项 */
	private String[] parseChnlRelatedEnum(PublishTagContext context)
	{
		return InfoviewSpecailTagParseHelper.parseChnlRelatedEnum(context);
	}
	/**
	 * The first rendered item of the tag body is the preferred enum text. Only when it is empty
	 * does the method fall back to the linked-enum template configured for the current InfoView.
	 * Returns null when that text stays null.
	 */
	private String[] parseLinkedEnum(PublishTagContext context) throws WCMException
	{
		String[] generatedItems = TagParseHelper.parseItems(context.getTagItem()
		          		.getChildren(), context);
		String[]content = null ; 
	    //枚举模板解析后有返回内容情况下，直接进行枚举转换 ；
		String enumCont = null;
        if (generatedItems != null && generatedItems.length > 0) {
            enumCont = generatedItems[0];
        }
		if(CMyString.isEmpty(enumCont)){
			InfoViewMgr infoViewMgr = (InfoViewMgr) DreamFactory
                    .createObjectById("InfoViewMgr");
            EnumsConfig enumsConfig = infoViewMgr.getInfoViewConfig()
                    .getEnumsConfig();
            
    		//取建立自定义表单分页模板的枚举联动；
            Map map = context.getExtraAttributes();
            // Both ids stay 0 when the context has no extra attributes, so the configuration
            // lookup then runs with id 0.
            int hostId = 0 ;
            int infoViewId = 0 ;
            if(map != null){
                hostId = ((Integer)map.get("InfoViews.HostId")).intValue();
                InfoView infoView = (InfoView)map.get("InfoViews.InfoView");
                infoViewId = infoView.getId();
            }
            LinkedEnumCreator linkedEnumCreator = enumsConfig.getLinkedEnums(infoViewId);
    		if (linkedEnumCreator != null)
    		{
    			String linkedEnumText = InfoViewTemplateHelper.getContent(hostId, linkedEnumCreator.getTemplateContent(),linkedEnumCreator.getCacheKey());
    			enumCont = linkedEnumText;
    		}
		}
			
    	// An empty but non-null string still passes this check and is converted.
    	if(enumCont != null){
    		content = new String[1];
    		content[0] = InfoViewEnumHelper.parseChains2Script(enumCont); 
    	}
		return content;
	}


	/**
	 * KEY is required. The first rendered body item supplies the raw enum text, which goes to
	 * split2Options together with SPLITBY (default ",") and VALUESPLITBY (default "~").
	 */
	private String[] parseEnum(PublishTagContext context) throws WCMException
	{
		// 取出KEY
		String key = context.getAttribute("KEY");
		if (CMyString.isEmpty(key)) return null;
		// 取出SPLITBY，如果失败取默认值" , "
		String splitBy = CMyString.showNull(
				context.getAttribute("SPLITBY"), ",");
		// 取出VALUESPLITBY，如果失败取默认值"~"
		String valueSplitBy = CMyString.showNull(
				context.getAttribute("VALUESPLITBY"), "~");
		// 返回枚举组合脚本
		String[] generatedItems = TagParseHelper.parseItems(context.getTagItem()
				.getChildren(), context);
		String[] content = null;
        // An empty KEY has already returned null before the body was rendered; here, no body
        // output leaves content null, and a null first item returns null.
        if (generatedItems != null && generatedItems.length > 0) {
            if(generatedItems[0] == null){
                return null;
            }
        	content = new String[1];
            content[0] = InfoViewEnumHelper.split2Options(key,
                    generatedItems[0], splitBy, valueSplitBy);
        }
		return content;
	}

	private String[] parseResource(PublishTagContext context)
	{
		// Returns null when the extra attributes, or the map stored under "InfoViews.Resource", is
		// missing; otherwise the selected snippets are concatenated.
		Map extraAttributes = context.getExtraAttributes();
		if (extraAttributes == null) return null;
		// 1. 取脚本
		HashMap resources = (HashMap) extraAttributes
				.get("InfoViews.Resource");
		if (resources == null) return null;
		// 2. 取TYPE
		String type = CMyString.showNull(
				context.getAttribute("TYPE"), "js,css,form")
				.toLowerCase();
		StringBuffer buffer = new StringBuffer();
		// The split on commas does not trim, so "js, css" looks up "js" and " css".
		String[]types = type.split(",");
		HashMap parsedTypes = new HashMap(3);
		for(int i=0; i< types.length; i++)
		{
		    type = types[i];
		    // Skips repeats: TYPE="JS,css,js" becomes "js,css,js" and appends the js snippet and
		    // then the css snippet, once each. Unknown types add nothing, which can leave an empty
		    // string.
		    if(parsedTypes.get(type) != null) continue;
		    parsedTypes.put(type, "");
		    String resource = (String)resources.get(type);
			if (resource != null) buffer.append(resource);
		}
		return new String[] { buffer.toString() };
	}

	/**
	 * Any TYPE other than submit, reset or cancel leaves action null, giving a one-element array
	 * that holds null.
	 */
	private String[] parseAction(PublishTagContext context)
	{
		String type = CMyString.showNull(
				context.getAttribute("TYPE"), "submit").toUpperCase();
		String action = null;
		if (type.equals("SUBMIT"))
		{
			action = "onSubmit()";
		} else if (type.equals("RESET"))
		{
			action = "onReset()";
		} else if (type.equals("CANCEL"))
		{
			action = "onCancel()";
		}
		return new String[] { action };
	}

	/**
	 * Names in DEFAULT are upper-cased and deduplicated, and unknown ones add nothing.
	 * DEFAULT="cancel,submit,cancel,print" therefore yields a cancel button and then a submit
	 * button, in that order.
	 */
	private String[] parseActions(PublishTagContext context)
	{
		String defaultValue = CMyString.showNull(
				context.getAttribute("DEFAULT"),
				"submit,reset,cancel");
		String[] actions = defaultValue.toUpperCase().split(",");
		StringBuffer actionScript = new StringBuffer();
		actionScript
				.append("<div id=\"Infoview_PubPage_Actions\"><script>\n");
		actionScript.append("var oTRSButtons = new CTRSButtons();\n");
		actionScript.append("oTRSButtons.cellSpacing = 0;\n");
		actionScript.append("oTRSButtons.nType = TYPE_ROMANTIC_BUTTON;\n");
		HashMap actionMap = new HashMap(3);
		for(int i=0; i<actions.length; i++)
		{
		    String action = actions[i];
		    if(actionMap.get(action) != null) continue; // 过滤重复的Action
		    actionMap.put(action, "");
			if (action.equals("SUBMIT"))
			{
				// The label text is fetched from I18NMessage by class and key. The second argument
				// to addTRSButton is the script the button runs.
				actionScript.append("oTRSButtons.addTRSButton(\""
						+ I18NMessage.get(TagParserInfoViewHelper.class,"TagParserInfoViewHelper.label1","确定") + "\", \"onSubmit()\");\n");
			} else if (action.equals("RESET"))
			{
				actionScript.append("oTRSButtons.addTRSButton(\""
						+ I18NMessage.get(TagParserInfoViewHelper.class,"TagParserInfoViewHelper.label2","重置") + "\", \"onReset()\");\n");
			} else if (action.equals("CANCEL"))
			{
				actionScript.append("oTRSButtons.addTRSButton(\""
						+ I18NMessage.get(TagParserInfoViewHelper.class,"TagParserInfoViewHelper.label3","取消") + "\", \"onCancel()\");\n");
			}
		}
		actionScript.append("oTRSButtons.draw();\n");
		actionScript.append("</script></div>\n");
		return new String[] { actionScript.toString() };
	}
}
