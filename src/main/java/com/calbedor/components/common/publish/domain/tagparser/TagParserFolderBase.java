/*
 * Builds the link URL for a folder tag. A link folder returns its own link URL. Otherwise the
 * result is the folder's absolute HTTP path ending in '/'. When TemplateName names a template
 * found under the folder's root, that template's output file name is added.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

public abstract class TagParserFolderBase extends TagParserCMSObjBase {
	/**
	 * Fetched from ConfigServer on first use and then shared by all instances.
	 */
	private static ConfigServer m_oConfServer = null;

	/**
	 * @param context
	 * @return 用于链接的绝对URL路径
	 * @throws WCMException
	 */
	protected String getAutoLinkUrl(PublishTagContext context)
			throws WCMException {
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(m_host);
		if (folder.isLink()) {
			return folder.getLinkUrl();
		}
		String sFilename = "";
		String templateName = context.getAttributeTrim("TemplateName");
		if (templateName != null && templateName.length() > 0) {
			// 获取模板对象
			TemplateCacheMgr tempCache = (TemplateCacheMgr) DreamFactory
					.createObjectById("TemplateCacheMgr");
			Template qryTemplate = tempCache.lookupByName(folder.getRoot(),
					templateName);
			if (qryTemplate != null) {
				if(m_oConfServer == null){
					m_oConfServer = ConfigServer.getServer();
				}
				// 未配置时默认为false
				boolean bname_by_template_file = "true".equals(m_oConfServer.getSysConfigValue("NAME_BY_TEMPLATE_FILE","false").toLowerCase());
				boolean bOnlyName = "true".equalsIgnoreCase(context
						.getAttribute("OnlyTemplateName"));
				// 页名
				String name = qryTemplate.getOutputFileName();
				// The template id is appended unless OnlyTemplateName is "true" or
				// NAME_BY_TEMPLATE_FILE is true. Output name "index", id 12 and extension "html"
				// give "index_12.html", otherwise "index.html".
				if (!bOnlyName && !bname_by_template_file) {
					name += "_" + qryTemplate.getId();
				}
				sFilename = name + "." + qryTemplate.getOutputFileExt();
			}
		}
		// An empty or unmatched TemplateName leaves the file name empty, giving just the folder
		// path; replaceAll turns each run of four slashes into one.
		return (CMyString.setStrEndWith(
				context.getPathCompass().getAbsoluteHttpPath(folder), '/')
				+ sFilename).replaceAll("////", "/");
	}

}
