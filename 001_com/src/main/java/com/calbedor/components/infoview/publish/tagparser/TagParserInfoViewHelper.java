/*
 * Builds page fragments for InfoView publishing. parse reads the FIELD attribute (default
 * RESOURCE, case-insensitive) and hands off to one private builder for each value: resource
 * includes, enum options, linked-enum script, a button bar, a single action call or a fixed
 * validation container id. The resource and linked-enum builders read values stored under
 * InfoViews.* keys in the context's extra attributes, and the other builders read only tag
 * attributes and child items. Tag metadata is built once into a static field and reused. No
 * per-instance state is kept, so setTagItem and clear do nothing.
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
import java.util.List;
import java.util.Map;

/**
 *	解析InfoViews对应的帮助信息
 */
public class TagParserInfoViewHelper implements ITagParser {
	
	/**
	 * Shared by every instance of this parser; filled on the first getBeanInfo call and returned
	 * as-is afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	public TagParserInfoViewHelper() {
	}

	/**
	 * Declares an ignored body and eight string attributes, of which only FIELD is marked
	 * required; parse itself still falls back to RESOURCE when FIELD is absent.
	 */
	public TagBeanInfo getBeanInfo() {
		if(s_TagBeanInfo == null){
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWHELPER");
			tbi.setDesc("TRS_INFOVIEWHELPER");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
	
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setDesc("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(true);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("TYPE");
			tbai.setDesc("TYPE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("DEFAULT");
			tbai.setDesc("DEFAULT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SPLITBY");
			tbai.setDesc("SPLITBY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("VALUESPLITBY");
			tbai.setDesc("VALUESPLITBY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("KEY");
			tbai.setDesc("KEY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("FILE");
			tbai.setDesc("FILE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("ENCODING");
			tbai.setDesc("ENCODING");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem _item) {
		// no need
	}

	public void clear() {
		// no need
	}

	/**
	 * Returns null, meaning this tag reports no template quotes.
	 */
	public com.calbedor.components.common.publish.persistent.template.TemplateQuote[] analyzeQuotes(
			com.calbedor.components.common.publish.persistent.element.IPublishFolder _root)
			throws com.calbedor.infra.common.WCMException {
		return null;
	}

	/**
	 * FIELD is upper-cased once and compared against fixed names in order, and any unrecognised
	 * value returns null instead of throwing. Example: FIELD="enum" becomes ENUM and goes to
	 * parseEnum.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		String sFieldName = CMyString.showNull(
				_context.getAttribute("FIELD"), "RESOURCE");
		sFieldName = sFieldName.toUpperCase();
		
		if (sFieldName.equals("RESOURCE"))
			return parseResource(_context);
		
		if (sFieldName.equals("ENUM"))
			return parseEnum(_context);
		
		if (sFieldName.equals("LINKEDENUM"))
			return parseLinkedEnum(_context);
		
		if (sFieldName.equals("ACTIONS"))
			return parseActions(_context);
		
		if (sFieldName.equals("ACTION"))
			return parseAction(_context);
		
		if (sFieldName.equals("VALID")) {
			return new String[] { "validMessageContainer" };
		}
		if(sFieldName.equalsIgnoreCase("CHNL_RELATED_ENUM")){
			String str [] = parseChnlRelatedEnum(_context);
			return str;
		}
		return null;
	}

	private String[] parseChnlRelatedEnum(PublishTagContext _context){
		// Delegates wholly to the shared special-tag helper without reading the context here.
		return InfoviewSpecailTagParseHelper.parseChnlRelatedEnum(_context);
	}
	
	/**
	 * 解析配置的字段级联信息<br/>
	 * 置标内容为空时从视图配置中读取
	 */
	private String[] parseLinkedEnum(PublishTagContext _context)
		throws WCMException {
		
		// Child items are parsed first and only the first result string is used, so a non-empty
		// tag body takes precedence over the configured linked enums.
		List lstChildren = _context.getTagItem().getChildren();
		String[] aParseValues = TagParseHelper.parseItems(lstChildren,
				_context);
		String[] aResults = null;
		String sTemplateContent = null;
		if (aParseValues != null && aParseValues.length > 0) {
			sTemplateContent = aParseValues[0];
		}
		// An empty or missing body falls back to the linked-enum configuration held by the
		// factory-created InfoViewMgr.
		if (CMyString.isEmpty(sTemplateContent)) {
			InfoViewMgr oInfoViewMgr = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
			EnumsConfig oEnumsConfig = oInfoViewMgr.getInfoViewConfig()
					.getEnumsConfig();
			
			Map upperHostExtra = _context.getExtraAttributes();
			
			// Both ids stay 0 when there are no extra attributes. When the map exists, the
			// InfoViews.HostId and InfoViews.InfoView entries are read without checks, so a caller
			// supplying the map must set both.
			int nHostId = 0;
			int nInfoViewID=0;
			if (upperHostExtra != null) {
				Integer oHostId = (Integer) upperHostExtra
						.get("InfoViews.HostId");
				nHostId = oHostId.intValue();
				
				// 获取infoview对象
				InfoView infoview = (InfoView)upperHostExtra.get("InfoViews.InfoView");
				nInfoViewID = infoview.getId();
			}
			
			LinkedEnumCreator arrLinkedCreator = oEnumsConfig.getLinkedEnums(nInfoViewID);
			if (arrLinkedCreator != null) {
				// Content is resolved for the host id through InfoViewTemplateHelper, using the
				// creator's template text and cache key.
				sTemplateContent = InfoViewTemplateHelper.getContent(nHostId, 
						arrLinkedCreator.getTemplateContent(), arrLinkedCreator.getCacheKey());
			}
		}

		// An empty but non-null body still reaches the script conversion; only null content makes
		// the method return null.
		if (sTemplateContent != null) {
			aResults = new String[1];
			aResults[0] = InfoViewEnumHelper.parseChains2Script(sTemplateContent);
		}
		return aResults;
	}
	
	/**
	 * 解析枚举类型 TRS_STRING中可能是配置值。
	 */
	private String[] parseEnum(PublishTagContext _context) throws WCMException {
		
		// With no KEY the method returns null before reading any other attribute or the body.
		String sKey = _context.getAttribute("KEY");

		if (CMyString.isEmpty(sKey)) {
			return null;
		}
		
		// Defaults are a comma for SPLITBY and a tilde for VALUESPLITBY. Both go unchanged to
		// split2Options together with KEY and the first body string.
		String sSplitBy = CMyString.showNull(
				_context.getAttribute("SPLITBY"),
				",");
		String sValueSplitBy = CMyString.showNull(
				_context.getAttribute("VALUESPLITBY"),
				"~");

		List lstChildren = _context.getTagItem().getChildren();
		// 优先取值TRS_STRING
		String[] aParseValues = TagParseHelper.parseItems(lstChildren,
				_context);
		String[] aResults = null;
		// A body that parses to no strings leaves aResults null, and a null first string returns
		// null, so options are built only from real body text.
		if (aParseValues != null && aParseValues.length > 0) {
			if (aParseValues[0] == null) {
				return null;
			}
			aResults = new String[1];
			aResults[0] = InfoViewEnumHelper.split2Options(sKey, aParseValues[0], sSplitBy, sValueSplitBy);
		}
		return aResults;
	}

	private String[] parseResource(PublishTagContext _context) {
		// Includes come from a map stored under InfoViews.Resource and keyed by lower-case type
		// names; without extra attributes or without that map the result is null.
		Map upperHostExtra = _context.getExtraAttributes();
		if (upperHostExtra != null) {
			HashMap hsMap = (HashMap) upperHostExtra
					.get("InfoViews.Resource");
			if (hsMap == null)
				return null;
			
			// TYPE lists the types to emit in order (default js,css,form) and is lower-cased to
			// match the map keys. Example: TYPE="CSS,js,css" appends the css value and then the js
			// value, and the second css is skipped by hsAppended. Entries are not trimmed, so "js,
			// css" looks up " css".
			String sType = CMyString.showNull(_context.getAttribute("TYPE"), "js,css,form").toLowerCase();
			StringBuffer sbResult = new StringBuffer();
			String[] aTypes = sType.split(",");
			HashMap hsAppended = new HashMap(3);
			for (int i=0;i < aTypes.length; i++) {
				String sTmp = aTypes[i];
				Object oAppended = hsAppended.get(sTmp);
				if(oAppended == null){
					hsAppended.put(sTmp, "");
					String sValue = (String)hsMap.get(sTmp);
					// Types missing from the map add nothing. Whenever the map is present the
					// result is one string, possibly empty.
					if(sValue != null)
						sbResult.append(sValue);
				}
			}
			
			return new String[] { sbResult.toString() };

		}
		return null;
	}

	private String[] parseAction(PublishTagContext _context) {
		String sType = CMyString.showNull(_context.getAttribute("TYPE"),
				"submit").toUpperCase();
		String sResult = null;
		if (sType.equals("SUBMIT"))
			sResult = "onSubmit()";
		else if (sType.equals("RESET"))
			sResult = "onReset()";
		else if (sType.equals("CANCEL"))
			sResult = "onCancel()";
		
		return new String[] { sResult };
	}

	private String[] parseActions(PublishTagContext _context) {
		// DEFAULT lists buttons in display order (default all three) and is upper-cased so the
		// comparisons below ignore case.
		String sDefault = CMyString.showNull(_context.getAttribute("DEFAULT"),
				"submit,reset,cancel").toUpperCase();
		String[] aDefaults = sDefault.split(",");
		StringBuffer sbResult = new StringBuffer();
		// Output is a div holding an inline script that creates the button bar, adds one button
		// per distinct listed name, and appends the draw call last.
		sbResult.append("<div id=\"Infoview_PubPage_Actions\"><script>\n");
		sbResult
				.append("var oTRSButtons = new CTRSButtons();\n"); //$NON-NLS-1$
		sbResult
				.append("oTRSButtons.cellSpacing = 0;\n"); //$NON-NLS-1$
		sbResult
				.append("oTRSButtons.nType = TYPE_ROMANTIC_BUTTON;\n"); //$NON-NLS-1$
		// hsAppended drops repeated names, so "submit,submit" yields one button. Unknown or
		// untrimmed names such as " reset" add no button, but the script around them is still
		// emitted.
		HashMap hsAppended = new HashMap(3);
		for (int i=0;i < aDefaults.length; i++) {
			String sTmp = aDefaults[i];
			Object oAppended = hsAppended.get(sTmp);
			if(oAppended == null){
				hsAppended.put(sTmp, "");
				if (sTmp.equals("SUBMIT")) {
					// Each label comes from I18NMessage under its own key with a built-in default,
					// and is paired with the same handler call that parseAction returns for that
					// type.
					sbResult
							.append("oTRSButtons.addTRSButton(\""
									+ I18NMessage
											.get(
													TagParserInfoViewHelper.class,
													"TagParserInfoViewHelper.label1",
													"\u786e\u5b9a") //$NON-NLS-1$
									+ "\", \"onSubmit()\");\n"); //$NON-NLS-1$
				} else if (sTmp.equals("RESET")) {
					sbResult
							.append("oTRSButtons.addTRSButton(\""
									+ I18NMessage
											.get(
													TagParserInfoViewHelper.class,
													"TagParserInfoViewHelper.label2",
													"\u91cd\u7f6e") //$NON-NLS-1$
									+ "\", \"onReset()\");\n"); //$NON-NLS-1$
				} else if (sTmp.equals("CANCEL")) {
					sbResult
							.append("oTRSButtons.addTRSButton(\""
									+ I18NMessage
											.get(
													TagParserInfoViewHelper.class,
													"TagParserInfoViewHelper.label3",
													"\u53d6\u6d88") //$NON-NLS-1$
									+ "\", \"onCancel()\");\n"); //$NON-NLS-1$
				} 
			}
		}
		sbResult.append("oTRSButtons.draw();\n"); //$NON-NLS-1$
		sbResult.append("</script></div>\n"); //$NON-NLS-1$
		return new String[] { sbResult.toString() };
	}
}
