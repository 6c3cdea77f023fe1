/*
 * Outputs one value from a map of complex field data that the publish context's extra attributes
 * hold under COMPLEXFIELDDATA, keyed by the upper-cased FIELD attribute. The value can have its
 * HTML tags stripped. Its attachment links are then rewritten by HTMLContent against an image path
 * that is computed once per page and cached in the page context. The attached files are copied to
 * the local publish path and, when publishing, distributed. Last, the shared TagParseHelper
 * truncates and formats the value. Tag metadata is a lazily built static TagBeanInfo.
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

/**
 *
 * 用来获取复合数据字段的信息
 * <br>属性：
 *<br> 1. field 指定数据字段名称
 *<br> 数据取自发布上下文扩充属性中的COMPLEXFIELDDATA
 */
public class TagParserInfoViewComplexData  implements ITagParser  {
	private static Logger logger = Logger.getLogger(TagParserInfoViewComplexData.class);

	/**
	 * 标签元信息
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;
	/**	解析特定类型的发布宿主 	*/
	protected String[] parseHostSpecialProperty(int propertyId, PublishTagContext _context) throws WCMException {
		return null;
	}
	
	/**
	 * 注册临时增加的特殊属性
	 */
	protected void registerHostSpecialProperties(){
	}
	
	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo() {
		// Built once and cached in the static field shared by all instances.
		if (m_sTagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWCOMPLEXDATA");
			tbi.setDesc("TRS_INFOVIEWCOMPLEXDATA");
			tbi.setType(TagBeanInfo.BodyType.IGNORE); // 标签内容无意义
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setDesc("AUTOFORMAT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			// AUTOFORMAT, DATEFORMAT and CODEFILTERED default to the string "false";
			// AUTOFORMATTYPE defaults to "HTML".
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
			tbai.setName("CODEFILTERED");
			tbai.setDesc("过滤内容中的html代码");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
	
			m_sTagBeanInfo = tbi;
		}
		return m_sTagBeanInfo;
	}
	
	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		return null;
	}
	
	/* 
	 * @Interface: com.calbedor.components.common.publish.domain.tagparser.ITagParser
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		Map currDataMap = findObject(_context);		
		// As written, findObject throws rather than returning null, so this branch matters only
		// when an override returns null.
		if (currDataMap == null)  {
			return null;
		}

		// 返回当前属性字段
		String sFieldName = _context.getAttribute("field");
		// A missing or empty field attribute makes the tag produce no output rather than an error.
		if (CMyString.isEmpty(sFieldName)) {
			return null;
		}

		// 返回表单实例
		IPublishElement content = _context.getUpperHost();
		// The upper host is required because the attachment path and the file copying below both
		// depend on it.
		if (content == null) 
			throw new WCMException(234, "Upper host object required in tag context!");

		// 得到表单字段值
		String sFieldValue = "";
		if (!CMyString.isEmpty(sFieldName)) {
			// Keys are looked up upper-cased; for example field="title" reads "TITLE", and a
			// missing or empty value becomes "".
			sFieldValue = (String) currDataMap.get(sFieldName.toUpperCase());
			if (CMyString.isEmpty(sFieldValue)) {
				sFieldValue = "";
			}
		}
		boolean bFilterCode = _context.getAttribute("CODEFILTERED", false);
		if(bFilterCode){
			// This removes every span from '<' to the next '>' that holds at least one character;
			// for example "<b>Hi</b>" becomes "Hi", while "a<>b" is left as it is.
			sFieldValue = sFieldValue.replaceAll("<{1}[^>]{1,}>{1}","");
		}
		 
		//取自定义表单上传文件所附属的对象Content
		//首先取得附件路径
		//**********************************************解析HTML正文中的附件链接***********************************************//
		String sImagePath = calImagePath(_context);
		// The value is parsed as HTML so its attachment links can be rewritten against the image
		// path and its files gathered for copying.
		HTMLContent oHTMLContent = new HTMLContent(sFieldValue);
		//解析HTML正文中的附件链接
		sFieldValue = oHTMLContent.parseHTMLContent(sImagePath);
		// The upper host is cast to IPublishContent; a host of any other type throws
		// ClassCastException here.
		distributionHTMLContentFiles(oHTMLContent, _context, (IPublishContent) content);
		//**********************************************解析HTML正文中的附件链接 End***********************************************//
		
		/* 处理一下 自定义标签 中的数据 */
		sFieldValue = TagParseHelper.truncateTextIfNeeded(_context, sFieldValue);	// 截取	
		// Truncation runs before formatting, so formatting works on the shortened text.
		sFieldValue = TagParseHelper.formatTextIfNeeded(_context, sFieldValue);		// 格式化
		
		String[] saResult = new String[1];
		saResult[0] = sFieldValue;
		return saResult;
	}	
	
	/**
	 * 从发布上下文的扩充属性中取得复合字段数据
	 * @param _context 
	 */
	protected Map findObject(PublishTagContext _context) throws WCMException {
		Map hpApp = null;
		hpApp = _context.getExtraAttributes();	
		// A null extra-attribute map throws NullPointerException, and a missing COMPLEXFIELDDATA
		// entry raises a WCMException with code 234.
		Map object = (Map) hpApp.get("COMPLEXFIELDDATA");	
		if (object == null) 
			throw new WCMException(234, "Upper host object required in tag context!");
		return object;
	}
	
	/**
	 * 计算附件路径，并缓存在页面上下文中
	 * @param _context 
	 */
    private String calImagePath(PublishTagContext _context) throws WCMException{
		// The path is cached per page context under this key, so later tags on the same page reuse
		// the first tag's result, whatever their own UrlIsABS setting.
		String attrName = "InfoViewImagePath";
    	PublishPageContext pageContext = _context.getPageContext();
    	String sImagePath = pageContext.getExtraAttribute(attrName);    	
    	if(sImagePath != null) {
    		return sImagePath;
    	}
		IPublishContent content2 = (IPublishContent)_context.getUpperHost();
		// The path is the absolute HTTP path of the content's original home followed by its
		// attachment subdirectory.
		String sImagePath1 = _context.getPathCompass().getAbsoluteHttpPath(content2.getOriginalHome());

		//附件路径
		String sImagePath2 = PublishPathCompass.calSubDirectory(content2, false);
		sImagePath = sImagePath1 + sImagePath2;
		
		//未指定UrlIsABS时使用相对于当前页面的路径
		
		if(!_context.getAttribute("UrlIsABS", false)){
			// Unless UrlIsABS is true, the path is made relative to the current page's HTTP path.
			sImagePath  = HtmlUtil.calRelativePath(sImagePath, _context.getPageHttpPath());
		}
		
		pageContext.setExtraAttribute(attrName, sImagePath);
		
		return sImagePath;			   	
    }
	
	
	/**
	 * 处理HTMLContent中的文件，把他们全部拷贝到本地发布路径
	 * @param oHTMLContent
	 * @param _context
	 * @param publishContent
	 */
	private void distributionHTMLContentFiles(HTMLContent oHTMLContent, PublishTagContext _context, IPublishContent publishContent) {
		try {
			List listFiles = oHTMLContent.getWCMFiles();
			// An empty file list returns at once, before the content's folder is changed.
			int nSize = listFiles.size();
			if(nSize <= 0) {
				return;
			}
			
			boolean bPreview = _context.isPreview();
			PublishPathCompass compass = _context.getPathCompass();
			// This sets the content's folder to its original home so the local path below is
			// computed from it; the change persists on the passed object.
			publishContent.setFolder(publishContent.getOriginalHome());
			
			for(int i=0; i<nSize; i++) {
				String sFileName = (String) listFiles.get(i);
				if(sFileName != null) {
					// Each name from HTMLContent is resolved to a stored source file by prefixing
					// the directory that FilesMan maps it to.
					String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
					if(CMyFile.fileExists(sSrcFilePathName)) {
						String sLocalPath = compass.getLocalPath(publishContent, bPreview);
						PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
						// The copy keeps the bare file name inside the local publish directory.
						CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
						
						if(!bPreview) {
							// Distribution happens only when publishing and ships the source file
							// for this content.
							_context.getFileDistributeShip().distributeFile(sSrcFilePathName, publishContent, null, true);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed, so attachment failures never stop the tag from
			// returning its value.
			logger.error("发布" + publishContent + "的HTML正文图片失败！", ex);
		}
	}
	
	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
	 */
	public void setTagItem(TagItem _item) {
	}


	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear() {		
	}
}
