/*
 * Outputs one field of an info-view record as HTML text. parse takes the record from the tag's
 * upper host: a Document in a channel of type 13, looked up through a cache in the tag context, or
 * an InfoViewData used directly. getFieldValue maps the FIELD path to a database column and turns
 * the stored value into a string, formatting dates with DATEFORMAT. The string is parsed as HTML
 * against the image path from calImagePath, the files it references are copied and distributed,
 * and the text is truncated and formatted by TagParseHelper.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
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
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.infoview.persistent.InfoViewDocument;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagParserInfoViewData implements ITagParser {
	private static final Logger s_logger = Logger
			.getLogger(TagParserInfoViewData.class);

	/**
	 * Built once by getBeanInfo and shared by every instance because the field is static.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 得到Trs_infoviewData标签的标签信息
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tagBeanInfo = null;
			TagBeanAttrInfo mbr = null;
			tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_INFOVIEWDATA");
			tagBeanInfo.setDesc("TRS_INFOVIEWDATA");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			
			mbr = new TagBeanAttrInfo();
			mbr.setName("FIELD");
			mbr.setDesc("FIELD");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			// FIELD is the only required attribute; parse also returns null when it is missing or
			// empty.
			mbr.setRequired(true);
			tagBeanInfo.addAttrInfo(mbr);
			
			mbr = new TagBeanAttrInfo();
			mbr.setName("AUTOFORMAT");
			mbr.setDesc("AUTOFORMAT");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			mbr.setDefaultValue("false");
			mbr.setRequired(false);
			tagBeanInfo.addAttrInfo(mbr);
			
			mbr = new TagBeanAttrInfo();
			mbr.setName("DATEFORMAT");
			mbr.setDesc("DATEFORMAT");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			mbr.setDefaultValue("false");
			mbr.setRequired(false);
			tagBeanInfo.addAttrInfo(mbr);
			
			mbr = new TagBeanAttrInfo();
			mbr.setName("AUTOFORMATTYPE");
			mbr.setDesc("AUTOFORMATTYPE");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			mbr.setDefaultValue("HTML");
			mbr.setRequired(false);
			tagBeanInfo.addAttrInfo(mbr);

			mbr = new TagBeanAttrInfo();
			mbr.setName("NUM");
			mbr.setType(TagBeanAttrInfo.Type.INTEGER);
			mbr.setDefaultValue("0");
			tagBeanInfo.addAttrInfo(mbr);

			mbr = new TagBeanAttrInfo();
			mbr.setName("TRUNCATEDFLAG");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			mbr.setDefaultValue("...");
			tagBeanInfo.addAttrInfo(mbr);
			
			s_TagBeanInfo = tagBeanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * The parser keeps no per-tag item state, so this does nothing.
	 */
	public void setTagItem(TagItem tagItem) {
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder upperFolder)
			throws WCMException {
		return null;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	public String[] parse(PublishTagContext tagContext) throws WCMException {
		String sFieldPath = tagContext.getAttribute("FIELD");
		if (sFieldPath == null || sFieldPath.length() <= 0) {
			return null;
		}

		/*
		 * 查询当前的对象,这时返回的应该是此页面文档对应的信息视图应用数据
		 */
		IPublishElement ipeUpper = tagContext.getUpperHost();
		// Without a host there is no record to read, so this throws instead of adding a warning.
		if (ipeUpper == null)
			throw new WCMException(234,
					"Upper host object required in tag context!");

		String sValue=null;
		CMSObj oCMSObj=ipeUpper.getSubstance();
		if(oCMSObj instanceof Document){
			Document doc=(Document)oCMSObj;
			// Only documents in channels of type 13 are read as info-view records; any other
			// document gives no output and no warning.
			if(doc.getChannel().getType() != 13){
				return null;
			}
			InfoViewDocument oIVData = getInfoViewDocumentUseCache(tagContext,(Document)oCMSObj);
			sValue = getFieldValue(sFieldPath,oIVData,tagContext);	
		}else if(oCMSObj instanceof InfoViewData){
			sValue = getFieldValue(sFieldPath,(InfoViewData)oCMSObj,tagContext);	
		}
		else{
			// Any other host adds a warning with the tag position and the host, leaves sValue
			// null, and so the method returns null below.
			StringBuffer message = new StringBuffer(256);
			message.append(tagContext.getTagItem().getDescWithPos());
			message.append(I18NMessage.get(TagParserInfoViewData.class,
					"TagParserInfoViewData.label1",
					"置标使用的场景不对,可能直接用在了概览页面中或者其它非"));
			message.append(I18NMessage.get(TagParserInfoViewData.class,
					"TagParserInfoViewData.label2",
					"TRS_DOCUMENTS概览置标中！[tag-host=")).append(oCMSObj).append(']');
			tagContext.addWarning(message.toString());
		}
		if(sValue==null){
			return null;
		}
		
		String path = calImagePath(tagContext);
		HTMLContent contenthtml= new HTMLContent(sValue);
		String sHtmlText= contenthtml.parseHTMLContent(path);
		// Distribution runs after parsing because the list of referenced files comes from the same
		// HTMLContent; failures there are logged inside and do not stop output. The host is cast
		// to IPublishContent here and in calImagePath.
		distributionHTMLContentFiles(contenthtml, tagContext,
				(IPublishContent) ipeUpper);
		// 截断
		sValue = TagParseHelper.truncateTextIfNeeded(tagContext, sHtmlText);
		// 格式
		sValue = TagParseHelper.formatTextIfNeeded(tagContext, sValue);
		return new String[] { sValue };
	}

	/**
	 * Caches the record in the tag context's extra attributes under INFOVIEW_DOCUMENT, creating
	 * and attaching that map when missing, so repeated tags for one document do a single lookup.
	 */
	private InfoViewDocument getInfoViewDocumentUseCache(
			PublishTagContext tagContext, Document oDoc) throws WCMException {
		InfoViewDocument oIVData = null;
		Map pool = tagContext.getExtraAttributes();
		if (pool == null) {
			pool = new HashMap(1);
			tagContext.setExtraAttributes(pool);
		}
		Object theInfoVD = pool.get("INFOVIEW_DOCUMENT");
		if (theInfoVD instanceof InfoViewDocument) {
			oIVData = (InfoViewDocument) theInfoVD;
		}
		// A cached record for another document, for example id 12 cached while rendering id 15,
		// triggers a new findSelfByDocument whose result replaces the cache entry.
		if (oIVData == null || (oIVData.getDocId() != oDoc.getId())) {
			oIVData = InfoViewDocument.findSelfByDocument(oDoc);
			pool.put("INFOVIEW_DOCUMENT", oIVData);
		}
		return oIVData;
	}

	/**
	 * Each match of '/', then any non-colon text, then ':' becomes '/', so /ns:Root/ns:Name
	 * becomes /Root/Name, but since the text may span '/', /Root/ns:Name becomes /Name; a leading
	 * single character other than ':' or '*' followed by ':' is also replaced by '/'. The cleaned
	 * path is then mapped to a column of the record's info view.
	 */
	private String getFieldValue(String sFieldPath,
			InfoViewDocument oIVDocument, PublishTagContext tagContext) {
		// 去掉路径各级节点中冒号前的前缀
		sFieldPath = sFieldPath.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");

		String sDbTxtFieldName= InfoViewHelper.getDBFieldByField(
				oIVDocument.getInfoViewId(), sFieldPath, false);
		Object infoView = oIVDocument.getProperty(sDbTxtFieldName);
		String sValue = null;
		// Dates are formatted with getDateFormat, strings pass through, other objects use
		// toString, and a missing property stays null so parse emits nothing.
		if (infoView instanceof CMyDateTime) {
			String dateFormat = getDateFormat(tagContext);
			CMyDateTime date = (CMyDateTime) infoView;
			sValue = date.toString(dateFormat);
		} else if (infoView instanceof String) {			
			sValue = (String) infoView;
		} else if (infoView != null) {
			sValue = infoView.toString();
		}
		return sValue;
	}
	
	/**
	 * Same conversion as the InfoViewDocument overload, for a record that is itself the tag host.
	 */
	private String getFieldValue(String sFieldPath,
			InfoViewData oIVData, PublishTagContext tagContext) {
		sFieldPath = sFieldPath.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");

		String sDbTxtFieldName= InfoViewHelper.getDBFieldByField(
				oIVData.getInfoViewId(), sFieldPath, false);
		Object infoView = oIVData.getProperty(sDbTxtFieldName);
		String sValue = null;
		if (infoView instanceof CMyDateTime) {
			String dateFormat = getDateFormat(tagContext);
			CMyDateTime date = (CMyDateTime) infoView;
			sValue = date.toString(dateFormat);
		} else if (infoView instanceof String) {			
			sValue = (String) infoView;
		} else if (infoView != null) {
			sValue = infoView.toString();
		}
		return sValue;
	}

	/**
	 * A missing or blank DATEFORMAT falls back to yyyy-MM-dd HH:mm:ss before
	 * TagParseHelper.parseDateFormat converts it.
	 */
	protected String getDateFormat(PublishTagContext tagContext) {
		String formatValue = tagContext.getAttribute("DATEFORMAT");
		if (formatValue == null || (formatValue = formatValue.trim()).length() == 0) {
			formatValue = "yyyy-MM-dd HH:mm:ss";
		}
		return TagParseHelper.parseDateFormat(formatValue);
	}
	
	/**
	 * 用于分发文档里的图片
	 * 
	 * @param contenthtml 正文
	 * @param tagContext 标签上下文
	 * @param ipeContent 发布的内容对象
	 */
	private void distributionHTMLContentFiles(HTMLContent contenthtml,
			PublishTagContext tagContext, IPublishContent ipeContent) {
			// Any exception in this block, a failed copy included, is logged and swallowed, so one
			// bad file stops the remaining files but not the tag's output.
			try{
			List listFiles = contenthtml.getWCMFiles();
			int nSize = listFiles.size();
			if (nSize <= 0)
				return;
	
			boolean bIsPreview = tagContext.isPreview();
			PublishPathCompass comp = tagContext.getPathCompass();
			// The content's folder is reset to its original home before target paths are computed;
			// this changes ipeContent itself.
			ipeContent.setFolder(ipeContent.getOriginalHome());
			for (int i = 0; i < nSize; i++) {
			String strCurrentFile = (String) listFiles.get(i);
			if(strCurrentFile!=null){
				// The stored file name is appended to the directory FilesMan maps it to, and names
				// with no file on disk are skipped.
				String strFullPath = FilesMan.getFilesMan().mapFilePath(strCurrentFile,0)+ strCurrentFile;
	            String path=strFullPath;
				if (!CMyFile.fileExists(path)) {
					continue;
				}
	               // Each file is copied under its own name into the content's local publish
	               // directory, created if needed; outside preview it is also handed to the file
	               // distribution step.
	               String strTargetPath = comp.getLocalPath(ipeContent, bIsPreview);
				   PublishSyncGlobalTuner.insureLocalPathExists(strTargetPath);
				   CMyFile.copyFile(path, strTargetPath + strCurrentFile);
					
					if (!bIsPreview) {
						tagContext.getFileDistributeShip().distributeFile(path, ipeContent, null, true);
	
					}
			 }
			}
		  }catch(Exception e){
			s_logger.error(
				I18NMessage.get(TagParserInfoViewData.class,"TagParserInfoViewData.label3","发布")+ ipeContent
					+ I18NMessage.get(TagParserInfoViewData.class,"TagParserInfoViewData.label4","的HTML正文图片失败！"),
				e);
		  }
    }
	
	/**
	 * 图片的URL路径
	 * 
	 * @param tagContext 标签上下文
	 * @return String
	 */
	private String calImagePath(PublishTagContext tagContext)
			throws WCMException {
		// The page-level cache key is InfoViewImagePath, a colon, and the absolute http path of
		// the host's original home plus its subdirectory, so hosts with the same home and
		// subdirectory share one entry on a page.
		String sKey = "InfoViewImagePath";
		PublishPageContext pageContext = tagContext
				.getPageContext();
		// The path is cached per page under "InfoViewImagePath" plus the host's absolute image
		// path, so each host gets its own entry.
		IPublishContent content = (IPublishContent) tagContext.getUpperHost();

		PublishPathCompass comp = tagContext.getPathCompass();
		String strPath = comp.getAbsoluteHttpPath(content
				.getOriginalHome());
		String strDirPath = PublishPathCompass.calSubDirectory(content,false);

		// 加上文档子目录路径
		strPath += strDirPath;

		sKey = sKey + ":" + strPath;
		// The cached value is the final path, already made relative or left absolute, so a hit
		// skips the conversion below.
		String sPath = pageContext.getExtraAttribute(sKey);
		if (sPath != null)
			return sPath;

		String pageHttpPath = tagContext.getPageHttpPath();

		// Unless the UrlIsABS attribute is true, the absolute path is rewritten relative to the
		// current page's http path.
		if (!tagContext.getAttribute("UrlIsABS", false))
			strPath = HtmlUtil.calRelativePath(strPath, pageHttpPath);

		pageContext.setExtraAttribute(sKey, strPath);
		return strPath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear() {
	}
}
