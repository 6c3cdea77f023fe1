/*
 * Outputs a property of a template that is found by name under the root of the page folder, for
 * the TRS_XTEMPLATE tag. When FIELD is missing or equals OUTNAME, it outputs the template's
 * published file name instead.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

public class TagParserTemplate implements ITagParser {

	private final static String FIELD_OUTNAME = "OUTNAME";
	
	private static TagBeanInfo s_TagBeanInfo;
	@Override
	public void clear() {

	}

	@Override
	public TagBeanInfo getBeanInfo() {

		if(s_TagBeanInfo == null)
		{
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_XTEMPLATE");
			tbi.setDesc("模板属性置标");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("TEMPNAME");
			tbai.setDesc("模板名称");
			tbai.setRequired(true);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setDesc("获取模板属性");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		
		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem _item) {

	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		
		String tempname = _context.getAttribute("TEMPNAME");
		
		// Returns null when TEMPNAME is empty or when no template has that name.
		if(CMyString.isEmpty(tempname))
			return null;

		IPublishFolder root = _context.getPageFolder().getRoot();
		// Templates are looked up through the cache manager that DreamFactory creates under the id
		// TemplateCacheMgr.
		TemplateCacheMgr mgr = (TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
		
		Template template = mgr.lookupByName(root, tempname);
		
		if(template == null)
			return null;
		
		String field = _context.getAttribute("FIELD");
		String value = null;
		
		boolean bOnlyTemplateName = "true".equalsIgnoreCase(_context.getAttribute("OnlyTemplateName"));
		// Example: output name "index", id 12 and extension "html" give "index_12.html". The id
		// suffix is left out, giving "index.html", when OnlyTemplateName is "true" in any letter
		// case, or when NAME_BY_TEMPLATE_FILE is exactly "true".
		if(CMyString.isEmpty(field) || FIELD_OUTNAME.equals(field))
		{
			value = template.getOutputFileName();
			if(!bOnlyTemplateName && !"true".equals(ConfigServer.getServer().getSysConfigValue("NAME_BY_TEMPLATE_FILE", "false")))
				value += "_" + template.getId();
			value += "." + template.getOutputFileExt();
		}
		else
		{
			// Any other field is read as a string property, and a null value is turned into "".
			value = template.getPropertyAsString(field);
			if(value == null)
				value = "";
		}
		return new String[]{value};
	}

}
