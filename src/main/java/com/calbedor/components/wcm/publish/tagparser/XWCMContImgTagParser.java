/*
 * Renders one content image of a document for the TRS_CONTIMG tag during publishing, and copies
 * the image file to where the page is published. parse first looks for an image in the "IMAGE"
 * extra attribute, which XWCMContImgsTagParser sets for each list record; if there is none, it
 * takes the image from the host document by INDEX. The FIELD attribute then picks the output: a
 * URL, the file name, the description, or an IMG element that can be wrapped in a link. Once a
 * readable image file is found, it is copied under the host's local publish path if it is not
 * already there, and outside preview it is handed to the context's file distributor. getBeanInfo
 * builds the attribute description once and shares it across all instances.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class XWCMContImgTagParser extends BaseTagParser{
	private static Logger logger = Logger.getLogger(FlowConfigServer.class);

    /**
     * The four values accepted by FIELD; parse compares them ignoring case, and any other value
     * falls through to the HTML output.
     */
    private final String RETURN_HTML = "html";
    
    private final String RETURN_URL = "url";
    
    private final String RETURN_NAME = "name";
    
    private final String RETURN_DESC = "desc";
    
    /**
     * Shared tag description, built by the first getBeanInfo call and returned unchanged after
     * that.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;
	public TagBeanInfo getBeanInfo() {
		
		if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo oAttrInfo = null;     
            TagBeanInfo tagBeanInfo = new TagBeanInfo();
            tagBeanInfo.setName("TRS_CONTIMG"); //$NON-NLS-1$
            tagBeanInfo.setDesc("TRS_CONTIMG"); //$NON-NLS-1$
            tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("WIDTH"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            tagBeanInfo.addAttrInfo(oAttrInfo);

            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("INDEX"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            // parse raises any value below 1 to 1, including this -1, so the default selects the
            // first image.
            oAttrInfo.setDefaultValue("-1");
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("AUTOLINK"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"true", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
            oAttrInfo.setDefaultValue("true"); //$NON-NLS-1$
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("UPLOADONLY"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"true", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
            // When true, parse returns an empty string, but it still copies and distributes the
            // image file.
            oAttrInfo.setDefaultValue("false"); //$NON-NLS-1$
            tagBeanInfo.addAttrInfo(oAttrInfo);
                        
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("URLISABS"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"true", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
            oAttrInfo.setDefaultValue("false"); //$NON-NLS-1$
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("FIELD"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{RETURN_HTML, RETURN_NAME, RETURN_URL, RETURN_DESC});
            oAttrInfo.setDefaultValue(RETURN_HTML);
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("ONLYFROM"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"content", "appendix"});
            oAttrInfo.setDefaultValue("content");
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("FIRSTFROM"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"content", "appendix"});
            oAttrInfo.setDefaultValue("");
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("AUTOFORMAT"); //$NON-NLS-1$
            oAttrInfo.setEnumValue(new String[]{"true", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
            oAttrInfo.setDefaultValue("false"); //$NON-NLS-1$
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("AUTOFORMATTYPE"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"HTML", "HTMLValue", "JAVASCRIPT", "XML"});
            oAttrInfo.setDefaultValue("HTML");
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("MINWIDTH");//$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("MINHEIGHT");//$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            tagBeanInfo.addAttrInfo(oAttrInfo);
            
            m_sTagBeanInfo = tagBeanInfo;
        }
		
		return m_sTagBeanInfo;
	}
	
	public String[] parse(PublishTagContext oContext) throws WCMException{
		String result [] = new String[1];
		//只能用到文档或者栏目,如果是栏目不允许出现
		IPublishElement parent = oContext.getUpperHost();
		if(parent.isFolder()){
				throw new WCMException("TRS_CONIMG置标不能应用到栏目["+parent.getInfo()+"]上！");
			}
		//首先在上下文抽取出来
		CMSObj image = this.findObject(oContext);
		String tagResult = "";
		//在上下文中找不到的话，这个通过置标关联的文档对象拿取
		String htmlResult = "";
		if(image == null){
			CMSObj docObj = parent.getSubstance();
			if(!(docObj instanceof Document)){
				throw new WCMException("TRS_CONIMG置标目前只能用到文档对象或者集合置标TRS_CONIMGS上！");
			}
			//这个得到是第一个对象，如果是一对多的话提供index让它选取其中的对象
			int nIndex = oContext.getAttribute("INDEX", 1);
			if(nIndex < 1){
				nIndex = 1;
			}
			image = findDocumentImage(oContext, (Document)docObj, nIndex);//得到的内容要为图片
		}
		if(image == null){
			return null;
		}
		// FileName is a stored file key that FilesMan maps to a directory. An empty key, or a key
		// whose file is not on disk, makes the tag render null instead of failing.
		String sFilePointText = (String)image.getProperty("FileName");
		if(CMyString.isEmpty(sFilePointText))
			return null;

		//得到图片的描述信息
		String picDesc = (String) image.getProperty("FileDesc");
		
        String sImageNamePath = FilesMan.getFilesMan().mapFilePath(sFilePointText, 0) + sFilePointText;
        if (!CMyFile.fileExists(sImageNamePath)){
        	return null;
        }
        logger.debug("sImageNamePath: " + sImageNamePath);
		//要考虑不同宽度的图片的问题
		String sFileNewName = FileHelper.makeNewZoomInFileName(sFilePointText,oContext.getAttribute("Width",0));
		//如果是只上传图片的话，就不要进去生成链接了
		String source = "";
		if(!oContext.getAttribute("UPLOADONLY",false)){
			String field = oContext.getAttribute("Field");
			if(field.equalsIgnoreCase(RETURN_URL)){
				// The host is cast to IPublishContent here; makeAppendixURL applies URLISABS and
				// preview.
				source = makeAppendixURL(oContext, (IPublishContent)oContext.getUpperHost(), sFileNewName);
			}else if(field.equalsIgnoreCase(RETURN_NAME)){
				source = sFileNewName;
			}else if(field.equalsIgnoreCase(RETURN_DESC)){
				source = picDesc;
			}else{
				source = getHtmlResult(oContext, sFileNewName);
			}
		}
		//如果不存在
		if (!isExistFile(oContext, sFileNewName) ){
			distributeImageFile(oContext, oContext.getUpperHost(), sFileNewName);
		}
		source = TagParseHelper.formatTextIfNeeded(oContext,source);
		result[0] = source;
		return result;
	}

	/**
	 * The src is the host's absolute HTTP directory made relative to the current page, plus the
	 * derived file name. Unlike makeAppendixURL, this ignores URLISABS and preview. WIDTH, HEIGHT
	 * and EXTRA go into the tag as given, and AUTOLINK wraps the result in a link to the document.
	 */
	private String getHtmlResult(PublishTagContext oContext,
			String sFileNewName) throws WCMException {
		//如果不要生成上传的话
		String htmlResult = "";
		PublishPathCompass oPathCompass = new PublishPathCompass();
		String sRealIamgePath = oPathCompass.getAbsoluteHttpPath(oContext.getUpperHost()) ;
		//主要的就是把最终的路径和当前页面的路径得到相对关系
		sRealIamgePath = HtmlUtil.calRelativePath(sRealIamgePath,	oContext.getPageHttpPath()) + sFileNewName;
		
		htmlResult = renderImage(sRealIamgePath, oContext.getAttribute("WIDTH"), oContext.getAttribute("HEIGHT"), oContext.getAttribute("EXTRA"));
		if (oContext.getAttribute("AUTOLINK", false)){
			htmlResult = addAutoLink(htmlResult, oContext);
		}
		return htmlResult;
	}
	
	/**
	 * Returns the entry stored under "IMAGE", or null when the context has no extra attributes or
	 * no such entry.
	 */
	protected CMSObj findObject(PublishTagContext oContext)
    throws WCMException {
        Map objs = oContext.getExtraAttributes();
        if (objs == null){
            return null;
        }
        CMSObj obj = (CMSObj)objs.get("IMAGE"); //$NON-NLS-1$
        return obj;
    }
	/**
	 * 得到图片的外链路径
	 * @param sFileNewName 图片名称
	 * @return 
	 * @throws WCMException
	 */
	public static String makeAppendixURL(PublishTagContext context, IPublishContent oUpperHost,
			String sFileNewName) throws WCMException {
		// With URLISABS true, the result is the host's absolute HTTP directory plus the file name,
		// using the preview directory when previewing. Otherwise the absolute directory is made
		// relative to the page being generated.
		String sResult;
		PublishPathCompass oPathCompose = context.getPathCompass();
		String alStr = oPathCompose.getAbsoluteHttpPath(oUpperHost);
		if (context.getAttribute("UrlIsAbs", false)) {
			if (context.isPreview()){
				alStr = oPathCompose.getPreviewHttpPath(oUpperHost);
			}
			sResult = alStr + sFileNewName;
		} else {
			sResult = alStr;
			sResult = HtmlUtil.calRelativePath(sResult, context
					.getPageHttpPath())
					+ sFileNewName;
		}
		return sResult;
	}
	
	/**
	 * Picks the nIndex-th image, counting from 1, and passes nIndex as the count argument that
	 * XWCMContImgsTagParser fills from NUM. With 2 images, nIndex 2 gives element 1 and nIndex 5
	 * falls back to element 0; with no images the result is null.
	 */
	private DefaultObj findDocumentImage(PublishTagContext oPubContext, Document oDoc,int nIndex) throws WCMException {
		//根据图片的顺序确定有没有
		DefaultObjs oImages = null;
		DefaultObj oImage = null;
		oImages = WCMDocumentImagesGenerator.getDocumentImages(oPubContext,oDoc, nIndex);
		if(oImages.size() == 0){
			return oImage;
		}
		if(oImages.size()>= nIndex){
			oImage = (DefaultObj) oImages.getAt(nIndex-1);
		}else if(oImages.size() < nIndex){
			oImage = (DefaultObj) oImages.getAt(0);
		}
		if (oImage == null){
			return null;
		}
		return oImage;
	}
	/**
	 * A null WIDTH, HEIGHT or EXTRA is left out, and EXTRA is appended as raw attribute text. For
	 * example, ("a.jpg", "100", null, null) gives <IMG src="a.jpg" width="100" />.
	 */
	private String renderImage(String sImgUrl, String sWidth,
			String sHeight, String sExtra) {
		String sResult = "<IMG src=\"" + sImgUrl + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		if (sWidth != null)
			sResult += " width=\"" + sWidth + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		if (sHeight != null)
			sResult += " height=\"" + sHeight + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		if (sExtra != null)
			sResult += " " + sExtra; //$NON-NLS-1$
		sResult += " />";//$NON-NLS-1$
		return sResult;
	}
	/**
	 * Looks for the file under the host's local path for the current preview mode, after making
	 * sure that path ends with a separator.
	 */
	private boolean isExistFile(PublishTagContext oContext,	String sFileName) throws WCMException{
		PublishPathCompass oPathCompose = oContext.getPathCompass();
		boolean ifPreview = oContext.isPreview();
		String sRootPathStr = "";
		sRootPathStr = oPathCompose.getLocalPath(oContext.getUpperHost(),ifPreview);	
		sRootPathStr = CMyString.setStrEndWith(sRootPathStr, File.separatorChar);
		sRootPathStr += sFileName;
		return CMyFile.fileExists(sRootPathStr);
	}
	/**
	 * distributeImageFile 向发布管道发布的图片.
	 * @param context
	 * @param m_oUpperHost
	 * @param sFileNewName
	 * @throws WCMException 
	 */
	private void distributeImageFile(PublishTagContext context, IPublishElement m_oUpperHost, String sFileNewName) throws WCMException {
		// The source is looked up by the derived name, so if that file is missing only a warning
		// is recorded and nothing is copied or distributed.
		String sFileSourcePath = FilesMan.getFilesMan().mapFilePath(sFileNewName, 0) + sFileNewName;
        if (!CMyFile.fileExists(sFileSourcePath)){
        	context.addWarning(m_oUpperHost.getInfo() + "-图片", m_oUpperHost.getId(), "在磁盘上没有找到("+m_oUpperHost.getInfo()+")的图片["+sFileNewName+"]");
        	return;
        }
        PublishPathCompass oPathCompose = context.getPathCompass();
        boolean ifPreview = context.isPreview();
        String sFileName = CMyString.setStrEndWith(oPathCompose.getLocalPath(m_oUpperHost,ifPreview), File.separatorChar);
        // 确保FileName所指向的目录存在
        PublishSyncGlobalTuner.insureLocalPathExists(sFileName);
        try {
            CMyFile.copyFile(sFileSourcePath, sFileName + sFileNewName);
        } catch (CMyException e) {
        	// A failed copy is recorded as a warning and does not stop the distribution below.
        	e.printStackTrace();
        	context.addWarning(m_oUpperHost.getInfo() + "-图片", m_oUpperHost.getId(), "拷贝("+m_oUpperHost.getInfo()+")的图片["+sFileNewName+"]发生异常:"+ CMyException.getStackTraceText(e));
        }
                
        // Outside preview, the FilesMan source file is handed to the distributor, not the local
        // copy.
        if (!ifPreview) {
        	context.getFileDistributeShip().distributeFile(sFileSourcePath, m_oUpperHost);
        }
	}
	
	/**
	 * Wraps the rendered HTML in a link with TARGET and LINKTEXT from the tag and no style class.
	 * The URL is made relative to the current page, unless the host is a link element, whose URL
	 * is kept as given.
	 */
	protected static String addAutoLink(String result, PublishTagContext oPubContext)throws WCMException {
        String sTarget = oPubContext.getAttribute("TARGET"); //$NON-NLS-1$
        String sId = ""; //$NON-NLS-1$
        String sLinkText = oPubContext.getAttribute("LINKTEXT"); //$NON-NLS-1$
        String sStyleClass = null;
        String sHref = getAutoLinkUrl(oPubContext);
        if (!oPubContext.getUpperHost().isLink()){
            sHref = HtmlUtil.calRelativePath(sHref, oPubContext.getPageHttpPath());
        }              
        return HtmlUtil.renderLink(sHref, sTarget, sStyleClass, sId, result, sLinkText);
    }

	/**
	 * Needs an IPublishContent host and throws otherwise. The URL depends on the body type: 30
	 * uses the stored link URL, 40 appends the host's file name to its absolute HTTP directory,
	 * and every other type uses getHttpUrl with 0.
	 */
	protected static String getAutoLinkUrl(PublishTagContext oPubContext)
    throws WCMException {
        IPublishElement upperHost = oPubContext.getUpperHost();
        String result = null;
        if (upperHost == null) 
        	throw new WCMException("没有找到UpperHost对象!");
        if (!(upperHost instanceof IPublishContent)) 
        	throw new WCMException("当前UpperHost["+upperHost.getInfo()+"]不是IPublishContent对象");
		IPublishContent oLinkDoc = (IPublishContent)upperHost;
        PublishPathCompass oPathCompose = oPubContext.getPathCompass();
        switch (oLinkDoc.getBodyType()) {
            case 30: // 链接型文档
                result = oLinkDoc.getLinkUrl();
                break;
            case 40: // 附件型文档
                String sFileName = oLinkDoc.getFileName();
                result = oPathCompose.getAbsoluteHttpPath(oPubContext.getUpperHost()) + sFileName;
                break;
            default :
            	result = oPathCompose.getHttpUrl((IPublishContent)oPubContext.getUpperHost(), 0);
                break;
        }
        return result; //$NON-NLS-1$
    }

}
