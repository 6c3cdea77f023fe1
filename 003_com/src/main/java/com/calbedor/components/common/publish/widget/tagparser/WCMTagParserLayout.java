/*
 * Renders a layout tag by choosing a layout, generating its HTML template and filling one slot per
 * column with the rendered child tags. findLayout tries the id attribute, then the name attribute
 * for the login user, and otherwise builds and validates a new layout from Ratio and RatioType.
 * getChildrenHtml renders each child tag in order, and parse pads the result with a placeholder
 * for every column that has no child. The tag's bean info, which declares its attributes, is built
 * once and kept in a static field.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.widget.ILayoutGenerator;
import com.calbedor.components.common.publish.widget.ILayoutMgr;
import com.calbedor.components.common.publish.widget.Layout;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 处理TRS_Layout类型置标解析场景类
 */
public class WCMTagParserLayout extends BaseTagParser {
	private static Logger logger = Logger.getLogger(WCMTagParserLayout.class);
	
	/**
	 * Layout manager used to find layouts by name and to validate layouts built from a ratio.
	 */
	ILayoutMgr m_oLayoutMgr = (ILayoutMgr) DreamFactory.createObjectById("ILayoutMgr");
	private ILayoutGenerator m_oLayoutGenerator = (ILayoutGenerator) DreamFactory.createObjectById("ILayoutGenerator");

	@Override
	public TagBeanInfo getBeanInfo() {
		// Built lazily on first call and then shared by all instances.
		if(s_TagBeanInfo == null) {
			s_TagBeanInfo = getNewBeanInfo();
		}
		return s_TagBeanInfo;
	}
	
	private TagBeanInfo getNewBeanInfo() {
		TagBeanInfo tagBeanInfo = new TBI();
		
        tagBeanInfo.setName("TRS_Layout");
        tagBeanInfo.setDesc("TRS_Layout");
        // The body type is IGNORE, so children are rendered by parse itself through
        // getChildrenHtml rather than as a plain body.
        tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);
        
        //ID
        TagBeanAttrInfo idField = new TagBeanAttrInfo();
        idField.setName("ID");
        idField.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(idField);
        
        //NAME
        TagBeanAttrInfo nameField = new TagBeanAttrInfo();
        nameField.setName("NAME");
        nameField.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(nameField);
        
        //RATIO
        TagBeanAttrInfo ratioField = new TagBeanAttrInfo();
        ratioField.setName("RATIO");
        ratioField.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(ratioField);
        
        //RATIOTYPE
        TagBeanAttrInfo ratioTypeField = new TagBeanAttrInfo();
        ratioTypeField.setName("RATIOTYPE");
        ratioTypeField.setType(TagBeanAttrInfo.Type.INTEGER);
        // RATIOTYPE defaults to the fixed ratio type, the same default findLayout uses.
        ratioTypeField.setDefaultValue(String.valueOf(Layout.RATIO_TYPE_FIXED));
        tagBeanInfo.addAttrInfo(ratioTypeField);
        
        //STYLE
        TagBeanAttrInfo styleField = new TagBeanAttrInfo();
        styleField.setName("STYLE");
        styleField.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(styleField);
        
        return tagBeanInfo;
	}
	
	private static TagBeanInfo s_TagBeanInfo = null;
	
	private class TBI extends TagBeanInfo
	{
        public TBI()
        {
        }

        /**
         * Does no semantic checks, so any attribute combination passes validation here.
         */
        @Override
        public void checkSemantic(IPublishFolder pubFolder, TagItem tagItem,
                StringBuffer buffer)
        {
        }
	}
	
	public String[] parse(PublishTagContext tagContext) throws WCMException {
		if(logger.isDebugEnabled())
		{
			logger.debug("获取到TRS_Layout上的所有属性为：\n");
			Map<String,String> attributes = tagContext.getAttributes();
			for(Map.Entry<String, String> entry : attributes.entrySet())
			{
				logger.debug(entry.getKey() + ":" + entry.getValue());
			}
		}
		
		String style = tagContext.getAttribute("style");
		if(logger.isDebugEnabled())
			logger.debug("获取到的布局自定义样式[" + style + "]");
		
		Layout layout = findLayout(tagContext);
		// Sized to the layout's column count; child outputs fill it from index 0, and each
		// remaining column gets the placeholder, so a layout with three columns and one child
		// shows two placeholders.
		String[] arrChildContent = new String[layout.getColumns()];
		String[] array = getChildrenHtml(tagContext);
		System.arraycopy(array, 0, arrChildContent, 0, array.length);
		for (int i = array.length; i < arrChildContent.length; i++)
		{
			arrChildContent[i] = "<div class='c-empty-column'>点击添加资源</div>";
		}

		// Generates the layout template with both boolean options on; the column contents are
		// substituted into it at the format step.
		String layoutTemplate = m_oLayoutGenerator.generateHtml(layout,true,true);
		if(!CMyString.isEmpty(style))
		{
			// The custom style is added only to the first div of the template, matched regardless
			// of case and across lines.
			layoutTemplate = layoutTemplate.replaceFirst("(?is)(<div)", "$1 style=\"" + style + "\"");
			if(logger.isDebugEnabled())
				logger.debug("替换自定义样式后的布局html代码["  + layoutTemplate + "]");
		}
		String layoutHtml = CMyString.format(layoutTemplate, arrChildContent);

		return new String[]{layoutHtml};
	}
	
	private String[] getChildrenHtml(PublishTagContext pc) throws WCMException
	{		
		List<String> ls = new ArrayList<String>();
		
		List children = (pc.getTagItem()).getChildren();

		// A tag with no children yields an empty array, leaving every column as a placeholder.
		if (((children == null) || (children.size() == 0)))
		{
			return new String[0];
		}
		
		for (int i = 0, nSize = children.size(); i < nSize; i++) {
			Object obj = children.get(i);
			
			// Text between child tags is skipped, so only tag children take columns.
			if (obj instanceof String) {				
				continue;
			}
			
			TagItem ti = (TagItem) obj;			
			String[] sa = TagParseHelper.parseItem(ti, pc);
			
			// A child whose parse returns null still takes a column slot, holding null.
			ls.add((sa != null) ? sa[0] : null);
		}
		
		// 获取子置标解析后的html
		return (String[]) ls.toArray(new String[0]);
	}
	
	private Layout findLayout(PublishTagContext tagContext) throws WCMException
	{
		
		int layoutId = tagContext.getAttribute("id", 0);
		// An id of 0 or an id with no matching layout falls through to the name lookup.
		if (layoutId != 0)
		{
			Layout layout = Layout.findById(layoutId);
			if (layout != null)
			{
				return layout;
			}
		}
		
			
		String name = tagContext.getAttribute("name");
		
		if (!CMyString.isEmpty(name))
		{
			// The name lookup runs for the current login user.
			Layout layout = m_oLayoutMgr.findLayoutByName(ContextHelper.getLoginUser(),name);
			if (layout != null)
			{
				return layout;
			}
		}
		

		String Ratio = tagContext.getAttribute("Ratio");
		// With no id match, no name match and no Ratio, the tag cannot be rendered and fails with
		// the values it was given.
		if (CMyString.isEmpty(Ratio))
		{
			throw new WCMException("没有传入有效的布局id["+layoutId+"]或name["+CMyString.showNull(name)+"]或Ratio[" + CMyString.showEmpty(Ratio)  +"]属性");
		}

		int RatioType = tagContext.getAttribute("RatioType",Layout.RATIO_TYPE_FIXED);
		
		// Each part of Ratio is one column, so a ratio of three parts gives a three-column layout
		// that is validated but built in memory here.
		int columns = Ratio.split(Layout.RATIO_SEPERATE).length;

		Layout layout = Layout.createNewInstance();
		layout.setColumns(columns);
		layout.setRatio(Ratio);
		layout.setRatioType(RatioType);
		m_oLayoutMgr.validate(layout);
		return  layout;
		
	}

}
