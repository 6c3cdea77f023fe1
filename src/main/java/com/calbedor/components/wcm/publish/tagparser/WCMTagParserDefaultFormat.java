/*
 * Renders the TRS_DefaultFormat tag as a stylesheet link element for a document's detail page. It
 * requires the upper host's substance to be a Document and looks up the default format of that
 * document's channel through the IDefaultFormatMgr obtained by id from DreamFactory. The link
 * points at systemConfig.css in the site's folder when no format exists, or otherwise at the
 * format's CSS file inside the folder of the object that owns the format. Paths come from the path
 * compass as local paths (preview or publish) and are made relative to the page's local path
 * unless UrlIsAbs is true.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.IDefaultFormatMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.DefaultFormat;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 标签 TRS_DefaultFormat
 * 
 */
public class WCMTagParserDefaultFormat extends BaseTagParser {
    private static Logger logger = Logger.getLogger(WCMTagParserDefaultFormat.class);
    
    /**
     * Returns a one-element array whose link line ends in a newline. It returns null when the
     * format is disabled without inheritance, names no file, or its owning object is not found.
     */
    public String[] parse(PublishTagContext context) throws WCMException {
        IPublishElement pageElem = context.getUpperHost();
        CMSObj doc = pageElem.getSubstance();
        // Any other host is rejected with an exception rather than producing empty output.
        if (!(doc instanceof Document)) {
            throw new WCMException("该文档只能在文档的细览模板中使用");
        } 
        Channel channel = ((Document) doc).getChannel();
        IDefaultFormatMgr mgr = (IDefaultFormatMgr) DreamFactory
                .createObjectById("IDefaultFormatMgr");
        DefaultFormat format = mgr.getDefaultFormat(channel);
        // A missing format is not an error; the site's systemConfig.css is referenced instead.
        if (format == null) {
             // 没有默认格式时引用站点下的 systemConfig.css
             String cssFileName = "systemConfig.css";
             String cssPath = "";
             //获取当前站点对文档页面的相对路径  
             IPublishFolder cssFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel.getSite());
             PublishPathCompass pathCompass = context.getPathCompass();
             String cssFolderPath = pathCompass.getLocalPath(cssFolder,context.isPreview());
             cssPath = cssFolderPath + cssFileName;
             // Separators are converted to the platform's before the relative path is computed,
             // matching the converted page path below.
             cssPath = cssPath.replace('/', File.separatorChar);
             // 获取文档页面路径
             String sDocumentPath = pathCompass.getLocalPath(context.getPageElement(),context.isPreview());
             sDocumentPath = sDocumentPath.replace('/', File.separatorChar);
             logger.debug(" ~~~~~~~sDocumentPath~~~~~~~~~~~~" + sDocumentPath);
             String cssRef = cssPath;
             boolean isUrlIsAbs =  context.getAttribute("UrlIsAbs", false);
             if (!isUrlIsAbs) {
                 cssRef = HtmlUtil.calRelativePath(cssPath, sDocumentPath);
             }
             StringBuffer result = new StringBuffer();            
             result.append("<link href=\"").append(cssRef).append("\" rel=\"stylesheet\" type=\"text/css\" charset='utf-8'/>");
             result.append("\n");
             return new String[] { result.toString() };
        }
        //不使用默认格式
        if (!format.isStatus()) {
            // A disabled format still produces a link when it is marked to inherit.
            if (!format.isInherit()) {
                return null;
            }
        }
        // Only the file name is kept from the manager's full CSS path; the directory is rebuilt
        // from the owning folder's local path.
        String cssFileName = CMyFile.extractFileName(mgr.getCssFileFullPath(
                format).replace('/', File.separatorChar));
        if (cssFileName == null || "".equals(cssFileName)) {
            return null;
        }
        String cssPath = "";
        int objId = format.getObjId();
        // The owner is looked up by the format's stored type and id and must be usable as a
        // publish folder for the cast below.
        CMSObj cssFolderObj = (CMSObj) CMSObj.findById(format.getObjType(), objId);
        if(cssFolderObj==null){
            return null;
        }
        logger.debug("~~~~~~~~~~~folder中的id   "+cssFolderObj.getId());
        IPublishFolder cssFolder = (IPublishFolder) PublishElementFactory
                .makeElementFrom(cssFolderObj);
        PublishPathCompass pathCompass = context.getPathCompass();
        String cssFolderPath = pathCompass.getLocalPath(cssFolder,context.isPreview());
        cssPath = cssFolderPath + cssFileName;
        logger.debug(" ~~~~~~~cssFilePath~~~~~~~~~~~~" + cssPath);
        String cssFilePath = cssPath.replace('/', File.separatorChar);
        logger.debug(" ~~~~~~~cssFilePath~~~~~~~~~~~~" + cssFilePath);

        // 获取文档页面路径
        String sDocumentPath = pathCompass.getLocalPath(context.getPageElement(),context.isPreview());
        sDocumentPath = sDocumentPath.replace('/', File.separatorChar);
        logger.debug(" ~~~~~~~sDocumentPath~~~~~~~~~~~~" + sDocumentPath);
        // With UrlIsAbs true, the local path itself, with platform separators, is emitted as the
        // href.
        String cssRef = cssFilePath;
        boolean isUrlIsAbs =  context.getAttribute("UrlIsAbs", false);
        if (!isUrlIsAbs) {
            cssRef = HtmlUtil.calRelativePath(cssFilePath, sDocumentPath);
        }
        // 输出路径
        StringBuffer result = new StringBuffer();        
        result.append("<link href=\"").append(cssRef).append("\" rel=\"stylesheet\" type=\"text/css\" charset='utf-8'/>");
        result.append("\n");
        return new String[] { result.toString() };
    }

}
