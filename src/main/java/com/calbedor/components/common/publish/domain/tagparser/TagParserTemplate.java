/*
 * Outputs a property of a named template for TRS_XTEMPLATE. The template is looked up by TEMPNAME
 * under the root of the page's folder through the template cache manager. The tag then returns
 * either the template's output file name or the property named by FIELD. A missing TEMPNAME, or a
 * name with no matching template, gives null output.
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

/**
 * 模板置标
 * <TRS_XTEMPLATE TEMPNAME="zz.htm" FIELD="PUBFILEPATH"></TRS_XTEMPLATE> 
 * FIELD可以是TEMPLATE表定义的可持久类属性名，另外增加了一个扩展属性名OUTNAME
 * 即输出文件名,此字段值不含路径
 */
public class TagParserTemplate implements ITagParser
{
	private static final String FIELD_OUTNAME = "OUTNAME";

	private static TagBeanInfo s_TagBeanInfo;

	public void clear()
	{
		
	}

	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo tagBeanInfo = null;
			tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_XTEMPLATE");
			tagBeanInfo.setDesc("模板属性置标");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			TagBeanAttrInfo attr = new TagBeanAttrInfo();
			attr.setName("TEMPNAME");
			attr.setDesc("模板名称");
			attr.setRequired(true);
			attr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attr);
			
			attr = new TagBeanAttrInfo();
			attr.setName("FIELD");
			attr.setDesc("获取模板属性");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attr);

			s_TagBeanInfo = tagBeanInfo;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagEntry){

	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException{
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException
	{
		String sTPLName = context.getAttribute("TEMPNAME");
		if (CMyString.isEmpty(sTPLName))
		{
			return null;
		}
		// The lookup starts from the root of the page folder, not from the page folder itself.
		IPublishFolder rootFolder = context.getPageFolder().getRoot();
		
		//获取所选模板对象
		Template template = ((TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr")).lookupByName(rootFolder, sTPLName);
		if(template == null)
		{
			return null;
		}
		String sField = context.getAttribute("FIELD");
		String sContent = null;
		boolean bOnlyTemplateName = "true".equalsIgnoreCase(context.getAttribute("OnlyTemplateName"));
		
		// When FIELD is empty or OUTNAME, the output is the file name, then "_" and the template
		// id, then "." and the extension. The id part is left out if OnlyTemplateName is "true" in
		// any letter case, or if the system config NAME_BY_TEMPLATE_FILE is exactly "true".
		// Example: name "index", id 12 and extension "htm" give "index_12.htm", or "index.htm"
		// when either flag is set.
		if (CMyString.isEmpty(sField) || FIELD_OUTNAME.equals(sField))
		{
			sContent = template.getOutputFileName();
			if(!bOnlyTemplateName && !"true".equals(ConfigServer.getServer().getSysConfigValue("NAME_BY_TEMPLATE_FILE","false"))){
				sContent += "_" + template.getId();
			}		
			sContent += "." + template.getOutputFileExt();
		}
		else
		{
			// Any other FIELD reads the template property with that name; a null value becomes "",
			// so this branch always outputs a string.
			sContent = template.getPropertyAsString(sField);
			if (sContent == null)
			{
				sContent = "";
			}
		}
		
		return new String[] { sContent };
	}
}
