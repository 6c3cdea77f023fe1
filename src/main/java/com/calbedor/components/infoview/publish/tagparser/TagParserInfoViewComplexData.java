/*
 * Writes out one field of complex data that the page context provides under COMPLEXFIELDDATA.
 * parse reads the value by the uppercased FIELD attribute and can strip its tags. HTMLContent then
 * rewrites the image references in it against a base path from calImagePath, which is computed
 * once per page and location and cached in the page context. The files it references are copied
 * into the content's local directory, and also distributed when publishing. Finally TagParseHelper
 * truncates and formats the text. The tag description is built once and kept in a static field.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagParserInfoViewComplexData implements ITagParser {

	private static Logger logger = Logger.getLogger(TagParserInfoViewComplexData.class);

	/**
	 * Protected and static, so one description is shared by this class and every instance.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;

	protected String[] parseHostSpecialProperty(int nHostType,
			PublishTagContext context) throws WCMException {
		return null;
	}

	protected void registerHostSpecialProperties() {

	}

	/**
	 * Declares the tag with an ignored body. AUTOFORMAT, DATEFORMAT and CODEFILTERED default to
	 * "false", and AUTOFORMATTYPE defaults to "HTML".
	 */
	public TagBeanInfo getBeanInfo() {

		if (m_sTagBeanInfo == null) {
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_INFOVIEWCOMPLEXDATA");
			tagBeanInfo.setDesc("TRS_INFOVIEWCOMPLEXDATA");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// TRS_INFOVIEWCOMPLEXDATA的信息属性
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attrInfo);
			
		    attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOFORMAT");
			attrInfo.setDesc("AUTOFORMAT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("DATEFORMAT");
			attrInfo.setDesc("DATEFORMAT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOFORMATTYPE");
			attrInfo.setDesc("AUTOFORMATTYPE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("HTML");
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CODEFILTERED");
			attrInfo.setDesc("过滤内容中的html代码");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			
			tagBeanInfo.addAttrInfo(attrInfo);

			m_sTagBeanInfo = tagBeanInfo;
		}
		return m_sTagBeanInfo;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		Map map = findObject(context);
		if (map == null) {
			return null;
		}
		String field = context.getAttribute("field");
		
		// A missing or empty FIELD yields null, which means no output rather than an error.
		if (CMyString.isEmpty(field)) {
			return null;
		}
		// The upper host is required because it is later cast to IPublishContent both for image
		// paths and for file distribution.
		IPublishElement pHost = context.getUpperHost();
		if (pHost == null) {
			throw new WCMException(
					234,
					"Upper host object required in tag context!");
		}
		
	
		String result = "";
		if (!CMyString.isEmpty(field)) {
			// Keys are looked up in upper case, so field="title" reads "TITLE". A missing key
			// gives a null result, and a value that is not a String makes the cast throw.
			result = (String)(map.get(field.toUpperCase()));
		} 
		//过滤html代码
		if (result != null && context.getAttribute("CODEFILTERED",false)){
			// Removes every "<" and ">" pair with at least one character between them. For
			// example, "<p>Hi <b>x</b></p>" becomes "Hi x".
			result = result.replaceAll("<{1}[^>]{1,}>{1}", "");
		}
		
		//解析内容中的HTML，获得图片的路径
		String strOutter = this.calImagePath(context);
		HTMLContent htmlcontent = new HTMLContent(result);
		
		//解析内容中的图片路径，并生成新的正文
		String formattedOfImgPath = htmlcontent.parseHTMLContent(strOutter);
		
		//发布内容中的图片文件
		distributionHTMLContentFiles(htmlcontent, context, (IPublishContent)pHost);
		
		// Truncation runs first and formatting second, both driven by the tag's attributes.
		String formattedTruncate = TagParseHelper.formatTextIfNeeded(context, TagParseHelper.truncateTextIfNeeded(context, formattedOfImgPath));
		
		return new String[] {formattedTruncate};
	}
	
	/**
	 * Throws when the page context supplied no COMPLEXFIELDDATA map, so parse only continues with
	 * data present.
	 */
	protected Map findObject(PublishTagContext context) throws WCMException {
		
		Map map = (Map) context.getExtraAttributes().get("COMPLEXFIELDDATA");
		if (map == null) {
			throw new WCMException(
					234,
					"Upper host object required in tag context!");
		}
		
		return map;
	}
	
	/**
	 * 返回给用户的图片访问路径。
	 */
	private String calImagePath(PublishTagContext context) throws WCMException {
		// 先看页面发布上下文中是否已缓存，有的话直接使用，
		// 没有的话重新计算，并放入上下文中。
		IPublishContent pContent = (IPublishContent) context.getUpperHost();

		// The image base is the absolute HTTP path of the content's original home plus the
		// content's sub directory.
		String absoluteHttpPath = context.getPathCompass().getAbsoluteHttpPath(pContent.getOriginalHome());
		
		String strRelativeDir = PublishPathCompass.calSubDirectory(pContent, false);
		// The cache key holds the content's location, so documents in other folders get their own
		// path.
		final String strExtraAttrName = "InfoViewImagePath" + absoluteHttpPath + strRelativeDir;
		PublishPageContext pageContext = context.getPageContext();
		String imagePath = pageContext
				.getExtraAttribute(strExtraAttrName);
		
		// A cached value is reused by every later tag on the same page that has the same location.
		if (imagePath != null) {
			return imagePath;
		}
		imagePath = absoluteHttpPath+strRelativeDir;
		
		//没有配置UrlIsABS时输出相对于当前页面的路径
		if (!context.getAttribute("UrlIsABS", false)) {
			// Without UrlIsABS the path is made relative to the current page. The converted form
			// is what gets cached.
			imagePath = HtmlUtil.calRelativePath(imagePath, context.getPageHttpPath());
		}
		pageContext.setExtraAttribute(strExtraAttrName, imagePath);
		return imagePath;
	}
	
	private void distributionHTMLContentFiles(HTMLContent pHtmlContent, PublishTagContext pContext, IPublishContent pContent)
	{
		try {
			// Lists the files that parseHTMLContent found in the content, so it is empty until
			// that call has run.
			List wcmFiles = pHtmlContent.getWCMFiles();
			int len = wcmFiles.size();
			if (len <= 0) return;
			
			boolean bPreview = pContext.isPreview();			
			PublishPathCompass compass = pContext.getPathCompass();	
			// Points the content at its original home before getLocalPath, so the files land
			// beside that home; this changes the content object passed in.
			pContent.setFolder(pContent.getOriginalHome());
			for(int i = 0; i < len; i++)
			{
				String fileName = (String)wcmFiles.get(i);
				if (fileName == null) continue;
				String sourceFullPath = "";
				//取文件资源映射表，根据文件名称取得前缀
				sourceFullPath = FilesMan.getFilesMan().mapFilePath(fileName, 0) + fileName;
				if(CMyFile.fileExists(sourceFullPath))
				{
					//拷贝文件，原始文件路径、目标文件路径
					String targetPath = compass.getLocalPath(pContent, bPreview);
					PublishSyncGlobalTuner.insureLocalPathExists(targetPath);
					CMyFile.copyFile(sourceFullPath, targetPath + fileName);
					if (!bPreview) {
						// Remote distribution happens only when publishing.
						pContext.getFileDistributeShip().distributeFile(sourceFullPath, pContent, null, true);
					}
				}
			}
		} catch (Exception ex)
		{
			// Any exception stops the remaining files and is only logged, so the parsed text is
			// still returned.
			logger.error("发布" + pContent + "的HTML正文图片失败！", ex);
		}
	}

	public void setTagItem(TagItem tagItem) {

	}

	public void clear() {

	}
}
