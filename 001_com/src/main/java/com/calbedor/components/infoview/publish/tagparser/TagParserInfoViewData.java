/*
 * Outputs one field value of an info-view record for the tag's host. parse reads FIELD and takes
 * the record from the upper host: either a Document in a channel of type 13, whose
 * InfoViewDocument is cached in the context's extra attributes, or an InfoViewData directly.
 * getFieldValue maps the field to its database column, formats dates with DATEFORMAT and passes
 * CheckBox values through comma split and join. The text then goes through
 * HTMLContent.parseHTMLContent with the per-page path from calImagePath.
 * distributionHTMLContentFiles copies the referenced files to the publish location, and
 * TagParseHelper truncates and formats the result.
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
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagParserInfoViewData implements ITagParser
{
	/** 记录器 */
	private static final Logger s_logger = Logger.getLogger(TagParserInfoViewData.class);
	/**
	 * Lazily built tag description shared by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 返回置标信息
	 */
	public TagBeanInfo getBeanInfo()
	{
		// FIELD is the only required attribute; AUTOFORMAT defaults to false, AUTOFORMATTYPE to
		// HTML, NUM to 0 and TRUNCATEDFLAG to '...'.
		if (s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWDATA");
			tbi.setDesc("TRS_INFOVIEWDATA");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setDesc("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(true);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setDesc("AUTOFORMAT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("DATEFORMAT");
			tbai.setDesc("DATEFORMAT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMATTYPE");
			tbai.setDesc("AUTOFORMATTYPE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("HTML");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TRUNCATEDFLAG");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("...");
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/**
	 * 设置置标项
	 *
	 * @param _item TagItem
	 */
	public void setTagItem(TagItem _item)
	{
	}

	/**
	 * 分析置标包含的引用
	 *
	 * @param _root IPublishFolder
	 * @throws WCMException
	 * @return TemplateQuote[]
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException
	{
		// No template quotes are reported for this tag.
		return null;
	}

	/**
	 * 置标解析
	 *
	 * @param _context PublishTagContext
	 * @throws WCMException
	 * @return String[]
	 */
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		String sFieldName = _context.getAttribute("FIELD");
		// A missing or empty FIELD yields no output.
		if (sFieldName != null && sFieldName.length() > 0)
		{
			IPublishElement content = _context.getUpperHost();
			if (content == null)
			{
				// The field value can only come from the object hosting the tag, so a context
				// without a host is an error.
				throw new WCMException(234,
				                       "Upper host object required in tag context!");
			}
			CMSObj upperHost = content.getSubstance();
			String sFieldValue = null;
			if (upperHost instanceof Document)
			{
				Document document = (Document) upperHost;
				// Documents outside channels of type 13 produce no output and no warning.
				if ( document.getChannel().getType()  !=  13)
				{
					return null;
				}
				InfoViewDocument oInfoViewDoc = getInfoViewDocumentUseCache(_context, document);
				sFieldValue = getFieldValue(sFieldName, oInfoViewDoc, _context);
			}
			else if (upperHost instanceof InfoViewData)
			{
				InfoViewData infoviewData = (InfoViewData) upperHost;
				sFieldValue = getFieldValue(sFieldName, infoviewData, _context);
			}
			else
			{
				// Any other host type gets a localized warning naming the host; sFieldValue stays
				// null, so the tag yields nothing.
				StringBuffer sb = new StringBuffer(256);
				sb.append(_context.getTagItem().getDescWithPos());
				sb.append(I18NMessage.get(TagParserInfoViewData.class,"TagParserInfoViewData.label1","置标使用的场景不对,可能直接用在了概览页面中或者其它非"));
				sb.append(I18NMessage.get(TagParserInfoViewData.class,"TagParserInfoViewData.label2","TRS_DOCUMENTS概览置标中！[tag-host="));
				sb.append(upperHost).append(']');
				_context.addWarning(sb.toString());
			}
			// A missing field value ends here, before any path or file work.
			if (sFieldValue == null) return null;
			String sImagePath = calImagePath(_context);
			HTMLContent oHTMLContent = new HTMLContent(sFieldValue);
			// The same HTMLContent is later asked for its file list by
			// distributionHTMLContentFiles, so the files published are those of this value.
			sFieldValue = oHTMLContent.parseHTMLContent(sImagePath);
			//分发图片到指定目录
			distributionHTMLContentFiles(oHTMLContent, _context, (IPublishContent) content);

			//判定是否进行截断
			sFieldValue = TagParseHelper.truncateTextIfNeeded(_context, sFieldValue);
			//格式化文本
			sFieldValue = TagParseHelper.formatTextIfNeeded(_context, sFieldValue);
			// The single-element result holds the text after HTML processing, truncation and then
			// formatting, in that order.
			return new String[] { sFieldValue };
		}
		return null;
	}

	/**
	 * 优先从缓存中取,若缓存不存在或与当前文档不符,则重新取
	 *
	 * @param _context
	 * @param document
	 * @return
	 * @throws WCMException
	 */
	private InfoViewDocument getInfoViewDocumentUseCache(PublishTagContext _context, Document document)
			throws WCMException
	{
		InfoViewDocument oInfoViewDoc = null;
		// The cache lives in the tag context's extra attributes under INFOVIEW_DOCUMENT; a map is
		// created and attached when the context has none.
		Map upperHostExtra = _context.getExtraAttributes();
		if (upperHostExtra == null)
		{
			upperHostExtra = new HashMap(1);
			_context.setExtraAttributes(upperHostExtra);
		}
		Object objExtra = upperHostExtra.get("INFOVIEW_DOCUMENT");
		if (objExtra instanceof InfoViewDocument)
		{
			oInfoViewDoc = (InfoViewDocument) objExtra;
		}
		// A cached record is reused only for the same document id: with document 5 cached,
		// rendering document 7 re-reads the record and replaces the entry.
		if (oInfoViewDoc == null || oInfoViewDoc.getDocId() != document.getId())
		{
			//重新取
			oInfoViewDoc = InfoViewDocument.findSelfByDocument(document);
			//放入缓存
			upperHostExtra.put("INFOVIEW_DOCUMENT", oInfoViewDoc);
		}
		return oInfoViewDoc;
	}

	/**
	 * 获取字段值
	 */
	private String getFieldValue(String fieldName, InfoViewDocument infoViewDoc, PublishTagContext _context)
	{
		// 将所有自定义字段的前缀取消掉，从而正常获取字段值
		String fieldOriName = fieldName.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");
		// A prefix ending in a colon after a slash is dropped, so group/ns:title becomes
		// group/title; this name drives the column and CheckBox lookups below.
		int nInfoViewId = infoViewDoc.getInfoViewId();
		// The field name is translated to this info view's database column before the property is
		// read.
		fieldName = InfoViewHelper.getDBFieldByField(nInfoViewId, fieldOriName, false);
		Object objValue = infoViewDoc.getProperty(fieldName);
		String sResult = null;
		// Dates use the tag's DATEFORMAT, strings get CheckBox handling, other non-null values use
		// toString, and null stays null so parse outputs nothing.
		if (objValue instanceof CMyDateTime)
		{
			sResult = ((CMyDateTime) objValue).toString(getDateFormat(_context));
		}
		else if (objValue instanceof String)
		{
			sResult = (String) objValue;
			//多选框特殊处理
			sResult = specialDoWithValue(nInfoViewId, fieldOriName, sResult);
		}
		else if (objValue != null)
		{
			sResult = objValue.toString();
		}
		return sResult;
	}

	/**
	 * 获取字段值
	 */
	private String getFieldValue(String fieldName, InfoViewData infoViewData, PublishTagContext _context)
	{
		// 将所有自定义字段的前缀取消掉，从而正常获取字段值
		String fieldOriName = fieldName.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");
		// The same conversion as the InfoViewDocument variant, applied to an InfoViewData host.
		int nInfoviewId = infoViewData.getInfoViewId();
		fieldName = InfoViewHelper.getDBFieldByField(nInfoviewId, fieldOriName, false);
		Object objValue = infoViewData.getProperty(fieldName);
		String sResult = null;
		if (objValue instanceof CMyDateTime)
		{
			sResult = ((CMyDateTime) objValue).toString(getDateFormat(_context));
		}
		else if (objValue instanceof String)
		{
			sResult = (String) objValue;
			//多选框特殊处理
			sResult = specialDoWithValue(nInfoviewId, fieldOriName, sResult);
		}
		else if (objValue != null)
		{
			sResult = objValue.toString();
		}
		return sResult;
	}

	/**
	 * 多选框、复选框 的特殊处理
	 *
	 * @param _nInfoviewId
	 * @param _fieldOriName
	 * @return 处理后的字段值
	 */
	private String specialDoWithValue(int _nInfoviewId, String _fieldOriName, String _sFieldValue)
	{
		InfoViewFields fields = null;
		try
		{
			// A lookup failure is printed and then treated like an unknown field, so the value
			// comes back unchanged.
			fields = InfoViewFields.findByName(_fieldOriName, _nInfoviewId);
		}
		catch (WCMException e)
		{
			e.printStackTrace();
		}
		if (fields == null || fields.size() == 0)
		{
			return _sFieldValue;
		}
		// Only the first field matching the name decides the type.
		InfoViewField field = (InfoViewField) fields.getAt(0);
		String sType = field.getFieldType();
		// The comparison ignores case, so checkbox and CHECKBOX also qualify.
		if (!"CheckBox".equalsIgnoreCase(sType))
		{
			return _sFieldValue;
		}
		// CheckBox values are split on commas and rejoined with commas through CMyString.
		String[] sFieldValue = CMyString.split(_sFieldValue, ",");
		_sFieldValue = CMyString.join(sFieldValue, ",");
		return _sFieldValue;
	}

	/**
	 * 根据置标设定的时间格式，返回该格式
	 *
	 * @param _context PublishTagContext
	 * @return String
	 */
	protected String getDateFormat(PublishTagContext _context)
	{
		String sDateFormat = _context.getAttribute("DATEFORMAT");
		// A missing or blank DATEFORMAT falls back to yyyy-MM-dd HH:mm:ss; a present one is
		// trimmed, and either is passed through parseDateFormat.
		if (sDateFormat == null || (sDateFormat = sDateFormat.trim()).length() == 0)
		{
			sDateFormat = "yyyy-MM-dd HH:mm:ss";
		}
		return TagParseHelper.parseDateFormat(sDateFormat);
	}

	/**
	 * 分发HTML正文中图片等文件
	 *
	 * @param oHTMLContent HTMLContent
	 */
	private void distributionHTMLContentFiles(HTMLContent oHTMLContent, PublishTagContext _context,
	                                          IPublishContent publishContent)
	{
		try
		{
			List listFiles = oHTMLContent.getWCMFiles();
			int nSize = listFiles.size();
			// Nothing is published when the text refers to no files.
			if (nSize <= 0) return;
			boolean bPreview = _context.isPreview();
			PublishPathCompass compass = _context.getPathCompass();
			// The content's folder is set to its original home before the local publish path is
			// computed from it.
			publishContent.setFolder(publishContent.getOriginalHome());

			for (int i = 0; i < nSize; i++)
			{
				String sFileName = (String) listFiles.get(i);
				if (sFileName == null) continue;
				// Each name is mapped to its storage directory by FilesMan; null names and names
				// whose source file is missing are skipped.
				String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
				if (!CMyFile.fileExists(sSrcFilePathName)) continue;
				String sLocalPath = compass.getLocalPath(publishContent, bPreview);
				// The target directory is created if needed before the copy.
				PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath); //确保发布路径已经存在
				CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
				// Preview only copies locally; real publishing also hands the source file to the
				// context's file distribution.
				if (!bPreview)
				{ //非预览情况下，按照策略文件分发到另外地方
					_context.getFileDistributeShip().distributeFile(sSrcFilePathName, publishContent, null, true);
				}
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed, so a file problem does not stop the field value
			// from being output.
			s_logger.error(I18NMessage
					               .get(TagParserInfoViewData.class,"TagParserInfoViewData.label3","发布")
			                       + publishContent
			                       + I18NMessage.get(TagParserInfoViewData.class,"TagParserInfoViewData.label4", "的HTML正文图片失败！"), ex);
		}
	}

	/**
	 * 计算HTMLContent中的正文图片路径变量值
	 *
	 * @param _context PublishTagContext
	 * @throws WCMException
	 */
	private String calImagePath(PublishTagContext _context) throws WCMException
	{
		final String attrName = "InfoViewImagePath";
		PublishPageContext pageContext = _context.getPageContext();
		// The path is cached on the page context under InfoViewImagePath, so every later tag on
		// the same page reuses the first computed value.
		String sImagePath = pageContext.getExtraAttribute(attrName);

		if (sImagePath != null) return sImagePath;

		/**从上下文寻找高层的IPublishContent父对象，内容文档或模块*/
		IPublishContent content2 = (IPublishContent) _context.getUpperHost();

		//计算绝对路径
		String sImagePath1 = _context.getPathCompass()
		                             .getAbsoluteHttpPath(content2.getOriginalHome());
		String sImagePath2 = PublishPathCompass.calSubDirectory(content2, false);
		// The base is the absolute HTTP location of the host's original home, followed by the
		// host's sub directory.
		sImagePath = sImagePath1 + sImagePath2;
		//未要求使用绝对路径时，转换为相对于当前页面的路径
		if (!_context.getAttribute("UrlIsABS", false))
		{
			// Unless UrlIsABS is true, the path is made relative to the current page's HTTP path.
			sImagePath = HtmlUtil.calRelativePath(sImagePath, _context.getPageHttpPath());
		}

		pageContext.setExtraAttribute(attrName, sImagePath);

		return sImagePath;
	}

	/**
	 * No per-parse state is held, so there is nothing to clear.
	 */
	public void clear()
	{

	}
}
